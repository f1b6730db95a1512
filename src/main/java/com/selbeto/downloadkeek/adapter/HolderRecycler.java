/*
 * Holds the views of one downloaded-file row for AdapterFiles, which creates it in
 * onCreateViewHolder and fills it in populateItem. The constructor finds each child view once. It
 * then attaches a hint text to the name, size, folder and time fields and to the three action
 * buttons, so that work is done once per created holder rather than on every bind.
 */
package com.selbeto.downloadkeek.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbeto.downloadkeek.R;
import com.selbeto.downloadkeek.utils.Utils;

/*
 * todo: Declarar/Asignar elementos del Layout para Reutilizacion.
 */
class HolderRecycler extends RecyclerView.ViewHolder
{
    // Hacer Referencia en AdapterFiles.
    RelativeLayout rlFileItem;
    ImageView imgFileItem;
    TextView txtNameItem;
    TextView txtSizeTotalItem;
    TextView txtDirItem;
    TextView txtTimeItem;
    ImageButton btnDeleteItem;
    ImageButton btnOpenItem;
    ImageButton btnShareItem;

    // Declara en la clase ViewHolder como una clase
    // Dicho ViewHolder debe ser extendido de la clase RecyclerView.ViewHolder.
    // Aqui asignas las vistas
    HolderRecycler(View itemView, Activity mActivity)
    {
        // super keeps itemView as the row that RecyclerView recycles, and it must run before the
        // lookups below.
        super(itemView);

        // Buscar componentes del item.
        rlFileItem = (RelativeLayout) itemView.findViewById(R.id.rl_file_item);
        imgFileItem = (ImageView) itemView.findViewById(R.id.img_file_item);
        txtNameItem = (TextView) itemView.findViewById(R.id.txt_name_item);
        txtSizeTotalItem = (TextView) itemView.findViewById(R.id.txt_size_total_item);
        txtDirItem = (TextView) itemView.findViewById(R.id.txt_dir_item);
        txtTimeItem = (TextView) itemView.findViewById(R.id.txt_time_item);
        btnDeleteItem = (ImageButton) itemView.findViewById(R.id.btn_del_item);
        btnOpenItem = (ImageButton) itemView.findViewById(R.id.btn_open_item);
        btnShareItem = (ImageButton) itemView.findViewById(R.id.btn_share_item);

        // Establecer descripcion ToolTip.
        Utils.setMsgClick(txtNameItem, mActivity.getString(R.string.name_file));
        // These two strings take a format argument whose value is only known at bind time, so an
        // empty argument is passed here.
        Utils.setMsgClick(txtSizeTotalItem, mActivity.getString(R.string.file_size, ""));
        Utils.setMsgClick(txtDirItem, mActivity.getString(R.string.dir_save));
        Utils.setMsgClick(txtTimeItem, mActivity.getString(R.string.creation_file_time, ""));
        // In AdapterFiles delete acts on a long press, so its hint goes through setMsgClick; open
        // and share act on a plain click there, so theirs go through setMsgLongClick.
        Utils.setMsgClick(btnDeleteItem, mActivity.getString(R.string.click_long_del_file_completely));
        Utils.setMsgLongClick(btnOpenItem, mActivity.getString(R.string.click_open));
        Utils.setMsgLongClick(btnShareItem, mActivity.getString(R.string.click_share));
    }
}
