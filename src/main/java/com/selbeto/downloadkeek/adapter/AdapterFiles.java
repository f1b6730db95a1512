package com.selbeto.downloadkeek.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.selbeto.downloadkeek.R;
import com.selbeto.downloadkeek.utils.Utils;
import com.selbeto.downloadkeek.utils.UtilsIntent;
import com.selbeto.downloadkeek.utils.UtilsMime;
import com.google.firebase.crash.FirebaseCrash;

import java.util.ArrayList;

/*
 * todo: Adaptador Archivos.
 */
public class AdapterFiles extends RecyclerView.Adapter<HolderRecycler>
{
    /**
     * Callback through which the adapter hands deletion to its owner.
     */
    public interface OnClickItem
    {
        /**
         * The return value becomes the long-click result, so true consumes the long press. pos is
         * the row index at bind time.
         */
        boolean onDelete(ItemLinks info, int pos);
    }
    private static final String TAG = "ADAPTER_FILES";
    private ArrayList<ItemLinks> mListItem;
    private Activity mActivity;
    private OnClickItem mOnClickItem;

    /**
     * The list is kept by reference, not copied, so addData, addNew, removeAt and clearList change
     * the caller's list too.
     */
    public AdapterFiles(Activity actv, ArrayList<ItemLinks> listItem, OnClickItem onClickItem)
    {
        mActivity = actv;
        mListItem = listItem;
        mOnClickItem = onClickItem;
    }

    // Esto se ejecuta cuando no hay suficientes vistas creadas. Este metodo crea una vista y crea un robot.
    @Override
    public HolderRecycler onCreateViewHolder(ViewGroup parent, int viewType)
    {
          // Obtener la vista de la tarjeta a traves de la plantilla. Y mandar al robot.
        View sView = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_files_item, parent, false);
        // The activity is passed so the holder can resolve its tooltip strings.
        return new HolderRecycler(sView, mActivity);
    }

    // Este método es llamado cuando el usuario se desplaza. Enlaza el objeto ViewHolder con el DO de la información.
    @Override
    public void onBindViewHolder(HolderRecycler holder, final int position)
    {
        // Obtener el elemento de una lista a través de una posicion.
        final ItemLinks info = mListItem.get(position);

        // Establecer fondo de pantalla.
        holder.rlFileItem.setBackgroundResource(info.getIdbackground());

        // Rellenar datos.
        populateItem(holder, info, position);
    }

    // Devolver la cantidad de items en la lista.
    @Override
    public int getItemCount()
    {
        return mListItem.size();
    }

    // Función para rellenar los datos.
    private void populateItem(final HolderRecycler holder, final ItemLinks info, final int position)
    {
        try
        {
            // Establecer imagen según el tipo de archivo.
            Drawable dIcon = info.getDrawable();
            // An icon stored on the item wins. Only when it is null does the row fall back to a
            // generic icon chosen by MIME type.
            if (dIcon == null)
            {
                dIcon = ContextCompat.getDrawable(mActivity, UtilsMime.getIconByMime(info.getMime()));
            }
            holder.imgFileItem.setImageDrawable(dIcon);

            // Establecer Nombre del archivo.
            holder.txtNameItem.setText(info.getName());

            // Establecer Tamaño del Archivo.
            holder.txtSizeTotalItem.setText(
                    Utils.formatFileSize(mActivity, info.getSize()));

            // Establecer Directorio donde se Guardó.
            holder.txtDirItem.setText(info.getDir());

            // Establecer Tiempo de Descarga.
            holder.txtTimeItem.setText(
                    Utils.getDateTimeToShow(mActivity, info.getTime()));

            // Acción para borrar item.
            holder.btnDeleteItem.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View view)
                {
                    // position is captured at bind time. removeAt rebinds the rows after it, so
                    // these listeners get refreshed indices.
                    return mOnClickItem.onDelete(info, position);
                }
            });

            // Acción para abrir item.
            holder.btnOpenItem.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    UtilsIntent.launchFile(mActivity, info.getPath(), true);
                }
            });

            // Acción para compartir item.
            holder.btnShareItem.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    UtilsIntent.shareFile(mActivity, info.getPath(), true);
                }
            });

            // Ajustar tamaño de la imagen.
            try
            {
                // This is deferred with post until after layout. Before layout the row reports
                // width and height 0.
                holder.imgFileItem.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        int iWidth = holder.rlFileItem.getWidth();
                        int iHeight = holder.rlFileItem.getHeight();
                        // Sizes of 0 are skipped because they would collapse the image to nothing.
                        if (iWidth >= 1 && iHeight >= 1)
                        {
                            // Stretches the icon to fill the whole row behind the text.
                            holder.imgFileItem.setLayoutParams(new RelativeLayout.LayoutParams(iWidth, iHeight));
                        }
                    }
                });
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        catch (Exception ex)
        {
            // Any binding error is reported and swallowed, so one bad item leaves a partly filled
            // row instead of crashing the list.
            FirebaseCrash.logcat(Log.ERROR, TAG, "populateItem");
            FirebaseCrash.report(ex);
            ex.printStackTrace();
        }
    }

    // Este metodo es llamado al ACTUALIZAR la lista de archivos descargados.
    public void setData(ArrayList<ItemLinks> lstInfo)
    {
        try
        {
            // This swaps the reference. Later edits mutate this new list, not the one given to the
            // constructor.
            mListItem = lstInfo;
            notifyDataSetChanged();
        }
        catch (Exception e)
        {
            FirebaseCrash.logcat(Log.ERROR, TAG, "setData");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    // Este metodo es llamado al AGREGAR una lista de archivos nuevos.
    public void addData(ArrayList<ItemLinks> lstInfo)
    {
        try
        {
            // Appends to the shared list. A null argument throws, and the error is only reported.
            mListItem.addAll(lstInfo);
            notifyDataSetChanged();
        }
        catch (Exception e)
        {
            FirebaseCrash.logcat(Log.ERROR, TAG, "addData");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    // Este metodo es llamado al AGREGAR UN archivo nuevo.
    public void addNew(ItemLinks info)
    {
        try
        {
            // New files go on top. notifyItemInserted(0) animates just that row.
            mListItem.add(0, info);
            notifyItemInserted(0);
        }
        catch (Exception e)
        {
            FirebaseCrash.logcat(Log.ERROR, TAG, "addNew");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    // Este metodo es llamado al BORRAR UN ARCHIVO.
    public void removeAt(int position)
    {
        try
        {
            // An out-of-range position throws before any notify call, so the view is left
            // unchanged.
            mListItem.remove(position);
            notifyItemRemoved(position);
            // Rebinds the rows from position on so their captured indices shift. For example,
            // after removing index 2, the old index 3 binds as 2.
            notifyItemRangeChanged(position, mListItem.size());
        }
        catch (Exception e)
        {
            FirebaseCrash.logcat(Log.ERROR, TAG, "removeAt");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    // Este metodo es llamado para borrar toda la lista de archivos descargados.
    public void clearList()
    {
        try
        {
            // Empties the shared list in place rather than replacing it.
            mListItem.clear();
            notifyDataSetChanged();
        }
        catch (Exception e)
        {
            FirebaseCrash.logcat(Log.ERROR, TAG, "clearList");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }
}
