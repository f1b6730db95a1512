package com.selbeto.downloadkeek.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Fragment;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.selbeto.downloadkeek.R;
import com.selbeto.downloadkeek.adapter.AdapterLinks;
import com.selbeto.downloadkeek.adapter.ItemHeader;
import com.selbeto.downloadkeek.adapter.ItemLinks;
import com.selbeto.downloadkeek.db.DbAdapter;
import com.selbeto.downloadkeek.free.FirebaseAnalyticsGoogle;
import com.selbeto.downloadkeek.free.GoogleAds;
import com.selbeto.downloadkeek.utils.Utils;
import com.selbeto.downloadkeek.utils.UtilsError;
import com.selbeto.downloadkeek.utils.UtilsFolder;
import com.selbeto.downloadkeek.utils.UtilsLink;
import com.selbeto.downloadkeek.utils.UtilsMime;
import com.selbeto.downloadkeek.utils.UtilsSettings;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;

public class FrgntDownloads extends Fragment implements
        AdapterLinks.OnClickMain,
        AdapterLinks.OnClickItem {

    private static final String TAG = "DOWNLOADS";

    /**
     * Milliseconds, so 5000 means 5 s. If no download change arrives within that time,
     * RefreshHandler shows the "unavailable downloads" header.
     */
    private static final int DELAY = 5000;                  // DELAY Handler Main ans la Descarga

    private static final boolean YES = true;
    private static final boolean NO = false;

    /**
     * This static flag alternates row backgrounds between box_light and box_deep as items are
     * added. onStart resets it so the first row after a restart is always light.
     */
    private static boolean I_BACKGROUND = YES;              // Color de Fondo, por defecto

    private ItemHeader mInfoMain;                           // Información de la Barra Superior
    private AdapterLinks mAdapter;                          // Adaptador para el ListView
    private ArrayList<ItemLinks> mListItem = new ArrayList<>();     // Lista completa de los Valores
    private DownloadManager mDownloadManager;
    private RefreshHandler mRefreshHandler;                 // Mostramos el estado Sin Descargas tras el DELAY
    private GoogleAds mGoogleAds;                           // AD de Google Admob
    private FirebaseAnalyticsGoogle mFirebaseAnalytics;     // Estadisticas de Google
    private DbAdapter mDbAdapter;                           // Adaptador de la Base de Datos

    private DownloadChangeObserver mDownloadObserver;
    private Activity mActivity;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);


        View rootView = inflater.inflate(R.layout.main_list, container, false);
        mActivity = getActivity();

        // Created on the main thread, so the Handler binds to the main looper and handleMessage
        // can update views.
        mRefreshHandler = new RefreshHandler();

        mDownloadManager = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);

        // A Handler made on the main thread delivers onChange there, so the list is only changed
        // on the UI thread.
        mDownloadObserver = new DownloadChangeObserver(new Handler());

        // Creamos el Header del ListView
        mInfoMain = new ItemHeader(false, YES, YES, false, YES,
                "", getString(R.string.searching_downloads), 0, true);

        // Asignamos adapter al Layout
        mAdapter = new AdapterLinks(mActivity, mListItem,
                mInfoMain, this, this, AdapterLinks.SHOW_DOWNLOADS);

        // Agregamos NULL, para no contar el Header
        mListItem.add(null);

        // Agregamos el Adaptador a la Listview del Layout
        ListView list = (ListView) rootView.findViewById(R.id.list);
        list.setAdapter(mAdapter);

        // Ads and analytics are optional. A failure here is logged and the fields may stay null,
        // which is why every later call to them sits in its own try.
        try {
            // Agregamos los Anuncios de Google
            mGoogleAds = new GoogleAds(mActivity);
            mGoogleAds.createInterstitial();

            mFirebaseAnalytics = new FirebaseAnalyticsGoogle(mActivity);

        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "mGoogleAds - mFirebaseAnalytics");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }

        // If opening fails, mDbAdapter stays null and only the DB save of a successful download is
        // affected.
        try {
            // Instanciamos el Adaptador de la DB
            mDbAdapter = new DbAdapter(mActivity).open();

        } catch (Exception e) {
            // Error en la DB
            FirebaseCrash.logcat(Log.ERROR, TAG, "mDbAdapter");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Resets the row colour alternation so each start begins with the light background.
        I_BACKGROUND = YES;             // Color de Fondo, por defecto
        try {
            // Si no hay cambios tras el DELAY, mostramos Sin Descargas
            mRefreshHandler.sendMessageDelayed(mRefreshHandler.obtainMessage(0), DELAY);

        } catch (Exception e) {
            // Error en el Handler Delayed
            FirebaseCrash.logcat(Log.ERROR, TAG, "mRefreshHandler.sendMessageDelayed");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }

        try {
            // Buscamos el Status de la Descargas, registered once however often the screen starts
            mActivity.getContentResolver().unregisterContentObserver(mDownloadObserver);
            mActivity.getContentResolver().registerContentObserver(Utils.URI_DOWNLOAD, true,
                    mDownloadObserver);

        } catch (Exception e) {
            // Error en el Observer
            FirebaseCrash.logcat(Log.ERROR, TAG, "registerContentObserver");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Dejamos de escuchar el Status de la Descargas
            mActivity.getContentResolver().unregisterContentObserver(mDownloadObserver);

        } catch (Exception e) {
            // Error en el Observer
            FirebaseCrash.logcat(Log.ERROR, TAG, "unregisterContentObserver");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }

        // Drops any pending "no downloads" message so it cannot run after the fragment is
        // destroyed.
        try {
            // Quitamos los mensajes pendientes del Handler
            mRefreshHandler.removeAllMessages();

        } catch (Exception e) {
            // Error en el Handler Delayed
        }

        try {
            // Destruimos el Adaptador de la DB
            mDbAdapter.finalize();

        } catch (Throwable e) {
            // Error en la DB
        }
    }

    //==============================================================================================
    // Listener, Llamadas desde el AdapterLinks

    @Override
    public void onClickPaste(EditText v) {
        // Mostramos el Fragment de Nueva Descarga
        showFragment(R.string.new_download, R.id.nav_add, new FrgntNew());
    }

    @Override
    public boolean onLongPaste(EditText v) {
        // Returning true consumes the long press, so nothing else handles it.
        return true;
    }

    @Override
    public void onCheckText(EditText v) {
        // Mostramos el Fragment de Archivos
        showFragment(R.string.files, R.id.nav_file, new FrgntFiles());
    }

    @Override
    public void onDownloadAll() {
        // Vaciamos la Lista y buscamos de nuevo las Descargas
        try {
            // Iniciamos el Efecto IndeterminateProgressOne
            setInfoMain(getString(R.string.searching_downloads), 0, true, false, true);
            clearListItem();
            mAdapter.notifyDataSetChanged();

            // Si no hay cambios tras el DELAY, mostramos Sin Descargas
            mRefreshHandler.removeAllMessages();
            mRefreshHandler.sendMessageDelayed(mRefreshHandler.obtainMessage(0), DELAY);


        } catch (Exception e) {
            // Error en el Adapter
            FirebaseCrash.logcat(Log.ERROR, TAG, "onDownloadAll");
            FirebaseCrash.report(e);
            e.printStackTrace();
            Utils.showToast(mActivity, R.string.msg_please_again_fun, Toast.LENGTH_SHORT);

        }
    }

    @Override
    public void onStopAll() {
        // Detenemos todos los Links de Descarga
        try {
            mRefreshHandler.removeAllMessages();

            // Restamos 1, para saltar el Item null del Header
            int sizeList = mListItem.size() - 1;
            Utils.log(TAG, "sizeList[" + sizeList + "]");
            if (sizeList > 0) {
                // Hay Links, hacemos un ciclo para detener
                for (int i = 1; i < mListItem.size(); i++) {
                    ItemLinks info = mListItem.get(i);
                    // Los Elemento con Status Finalizado o con Error no
                    // se detienen.
                    if ((info.getDownloading() != ItemLinks.DOWNLOAD_SUCCESS) &&
                            (info.getDownloading() != ItemLinks.DOWNLOAD_ERROR)) {
                        onStopItem(info);
                    }

                }
            } else {
                // No hay Links, Indicamos en el Efecto
                mRefreshHandler.sendEmptyMessage(0);
            }
        } catch (Exception e) {
            // Error en el Fragemnto
            FirebaseCrash.logcat(Log.ERROR, TAG, "onStopAll");
            FirebaseCrash.report(e);
            e.printStackTrace();
            Utils.showToast(mActivity, R.string.msg_please_again_fun, Toast.LENGTH_SHORT);

        }
    }

    @Override
    public void onReCheckItem(ItemLinks info) {
    }

    @Override
    public void onStopItem(ItemLinks info) {
        // Detenemos el Download del Link
        try {
            Utils.log(TAG, "remove[" + info.getId() + "]");

            try {
                // Google Analytics, Stop (1) Download
                mFirebaseAnalytics.addAnalytics(info, "DW_STOP_DOWNLOAD");
            } catch (Exception e) {
                // Error en Analytics
            }

            // DownloadManager.remove cancels the download and deletes its file. The item is then
            // marked 4 (stopped/failed) with button group 7.
            mDownloadManager.remove(info.getId());

            // Dependiendo del Numero, Indicamos en Fragment el Estado
            info.setDownloading(ItemLinks.DOWNLOAD_ERROR);

            // Estado de la Descarga y BTN Gone
            info.setIndeterminate(NO);

            info.setState(getString(R.string.cancel_download_link));

            info.setGroupBtns(ItemLinks.GROUP_DEL_DWN);

            mAdapter.notifyDataSetChanged();
            changeInfoMain();

        } catch (Exception e) {
            // Error durante el Stop
            FirebaseCrash.logcat(Log.ERROR, TAG, "onStopItem");
            FirebaseCrash.report(e);
            e.printStackTrace();
            Utils.showToast(mActivity, R.string.msg_please_again_fun, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onDownloadItem(ItemLinks info) {
        // Iniciamos Descarga del Item
        try {
            // Checks network and storage permission first, then the item's own state. The download
            // is set up only when both checks pass.
            if (!checkIW()) {

                if (!checkInfo(info)) {

                    try {
                        // Google Analytics, Download (1)
                        mFirebaseAnalytics.addAnalytics(info, "DW_DOWNLOAD");
                    } catch (Exception e) {
                        // Error en Analytics
                    }

                    info.setDownloading(ItemLinks.DOWNLOAD_RUN);
                    info.setIndeterminate(YES);
                    info.setState(getString(R.string.prepare_download_link));
                    info.setGroupBtns(ItemLinks.GROUP_STOP);

                    // The row's name already holds its extension, so the file keeps the name it had
                    String fullName = new File(info.getPath()).getName();
                    Utils.log(TAG, "fullName[" + fullName + "]");

                    // definimos el request como Download Manager Request
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(info.getLinkDownload()));

                    // Carpeta y Nombre de destino
                    request.setDestinationInExternalPublicDir(UtilsFolder.removeFolderAbs(info.getDir()),
                            fullName);

                    // Titulo de la Descarga. Sera mostrado por la Barra de Notificaciones
                    request.setTitle(info.getName());

                    // descripcion que va a ser mostrada por la Barra de Notificaciones
                    request.setDescription(mActivity.getString(R.string.app_name));

                    // The notification setting is read on every enqueue, so changing it affects
                    // only downloads started afterwards.
                    if (!UtilsSettings.showNotification()) {
                        request.setNotificationVisibility(
                                DownloadManager.Request.VISIBILITY_HIDDEN);
                    } else {
                        request.setNotificationVisibility(
                                DownloadManager.Request.VISIBILITY_VISIBLE);
                    }

                    // Keeps these downloads out of the system Downloads UI. They are still tracked
                    // through the description check in the observer.
                    request.setVisibleInDownloadsUi(NO);

                    mDownloadManager = (DownloadManager) mActivity.getSystemService(
                            Context.DOWNLOAD_SERVICE);

                    // The id returned by enqueue is stored on the item. The observer relies on it,
                    // because getInfo matches rows by this id.
                    info.setId(mDownloadManager.enqueue(request));

                    mAdapter.notifyDataSetChanged();
                    changeInfoMain();

                    try {
                        // Agregamos los Anuncios de Google
                        mGoogleAds.showInterstitial();
                    } catch (Exception e) {
                        // Se inicio el AD, o ya fue mostrado
                    }

                }

            }
        } catch (Exception e) {
            // Error durante la Descarga
            FirebaseCrash.logcat(Log.ERROR, TAG, "onDownloadItem");
            FirebaseCrash.report(e);
            e.printStackTrace();
            Utils.showToast(mActivity, R.string.failed_download, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onDeleteItem(ItemLinks info) {
        // Eliminamos info de la Lista
        try {
            // Finished, running or paused items are not deleted. Only items in state 0 or 4 reach
            // the adapter.
            if (!checkInfo(info)) {

                try {
                    // Google Analytics, Delete (1) Download
                    mFirebaseAnalytics.addAnalytics(info, "DW_DELETE");
                } catch (Exception e) {
                    // Error en Analytics
                }

                mAdapter.deleteItem(info);

                changeInfoMain();
            }

        } catch (Exception e) {
            // Error durante the Sync and Delete Item
            FirebaseCrash.logcat(Log.ERROR, TAG, "onDeleteItem");
            FirebaseCrash.report(e);
            e.printStackTrace();
            Utils.showToast(mActivity, R.string.msg_please_again_fun, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onIgnoreErrorItem(ItemLinks info) {
    }

    @Override
    public void onChangeLinkItem(ItemLinks info) {
        // Solo mostramos un aviso
        Utils.makeText(mActivity,
                getString(R.string.click_long_browser),
                Toast.LENGTH_LONG);
    }

    @Override
    public void onChangeNameItem(ItemLinks info, ViewGroup parent) {
        // Solo mostramos un aviso
        Utils.makeText(mActivity,
                getString(R.string.name_file),
                Toast.LENGTH_LONG);
    }

    @Override
    public void onChangeDirItem(ItemLinks info) {
        // Solo mostramos un aviso
        Utils.makeText(mActivity,
                getString(R.string.dir_save),
                Toast.LENGTH_LONG);
    }

    @Override
    public void onZoomThumbnail(ItemLinks info, View parent) {
        // Solo mostramos un aviso
        Utils.makeText(mActivity,
                getString(R.string.thumb_not),
                Toast.LENGTH_LONG);
    }

    //==============================================================================================
    // DownloadObserver, Llamadas desde el onChange

    private void addInfo(final long id, final long time, final int size,
                         int bytes, String path, String link) {

        try {

            ItemLinks info = getInfo(id);

            if (info == null) {

                File file = new File(path);

                // Agregamos el Item al Final de la Lista general
                info = new ItemLinks(id, time,
                        (I_BACKGROUND ? R.drawable.box_light : R.drawable.box_deep),
                        Utils.ID_LINK_OTHER, UtilsError.NOT_ERROR_LINK, size, null, "", link, file.getName(),
                        UtilsMime.getExtension(path, ""), file.getParent(),
                        "", path, "", "", true, true,
                        ItemLinks.GROUP_STOP, bytes, ItemLinks.DOWNLOAD_RUN, null);


                // Only a successful add flips the background flag, so colours keep alternating
                // even if an add fails.
                if (mListItem.add(info)) {

                    // Cambiamos el Color del Fondo
                    I_BACKGROUND = !I_BACKGROUND;

                    // En el UI Thread para este ListView
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }

            }
        } catch (Exception e) {
            // Error durante the Sync and Add Item
            FirebaseCrash.logcat(Log.ERROR, TAG, "addInfo");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }

    }

    private void updateInfo(long id, int status, int reason, int size, int bytes, long time) {

        // si existe el Objeto Activity
        if (mActivity != null && isAdded()) {

            ItemLinks info = getInfo(id);

            if (info != null) {

                // Buscamos el Size del Download
                if (info.getSize() < 1) {
                    info.setSize(size);
                }

                // Actualizamos las variables para guardar
                info.setBytes(bytes);
                info.setTime(time);


                // Actualizamos el Nombre desde el Archivo
                try {
                    File file = new File(info.getPath());
                    info.setName(file.getName());
                } catch (Exception e) {
                    FirebaseCrash.logcat(Log.ERROR, TAG, "info.setName");
                    FirebaseCrash.report(e);
                    e.printStackTrace();
                }

                // Dependiendo del Numero, Indicamos en Fragment el Estado
                switch (status) {
                    // A running download with no bytes yet is shown as preparing and
                    // indeterminate. Once bytes arrive, the progress bar becomes determinate.
                    case DownloadManager.STATUS_RUNNING: // 2
                        if (bytes > 0) {
                            info.setState(getString(R.string.downloading_link));
                            info.setIndeterminate(NO);
                        } else {
                            info.setState(getString(R.string.prepare_download_link));
                            info.setIndeterminate(YES);
                        }
                        info.setGroupBtns(ItemLinks.GROUP_STOP);
                        info.setDownloading(ItemLinks.DOWNLOAD_RUN);
                        break;
                    // Paused items get state 2 and stay indeterminate. The text depends on the
                    // DownloadManager reason.
                    case DownloadManager.STATUS_PAUSED: // 4
                        switch (reason) {
                            case DownloadManager.PAUSED_WAITING_TO_RETRY:
                                info.setState(getString(R.string.paused_errors_network));
                                break;
                            case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                                info.setState(getString(R.string.paused_errors_connecting));
                                break;
                            case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                                info.setState(getString(R.string.paused_errors_data_limit));
                                break;
                            case DownloadManager.PAUSED_UNKNOWN:
                            default:
                                info.setState(getString(R.string.paused_errors_unknown));
                                break;
                        }

                        info.setIndeterminate(YES);
                        info.setGroupBtns(ItemLinks.GROUP_STOP);
                        info.setDownloading(ItemLinks.DOWNLOAD_PAUSED);
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL: // 8
                        // A row already handled as finished is left as it is on later changes.
                        if (info.getDownloading() == ItemLinks.DOWNLOAD_SUCCESS)
                            break;

                        // Descarga Completa
                        info.setIndeterminate(false);

                        // Order matters here. An empty file is treated as a failure and deleted
                        // before the size comparison. When the total is unknown, DownloadManager
                        // reports -1, so bytes < size is false and the download counts as
                        // successful.
                        if (bytes < 1) {
                            // Archivo vacio, lo eliminamos
                            info.setState(getString(R.string.failed_download));
                            info.setDownloading(ItemLinks.DOWNLOAD_ERROR);
                            info.setGroupBtns(ItemLinks.GROUP_DEL_DWN);
                            Utils.removeFile(info.getPath());
                        } else if (bytes < size) {
                            // Connection Lost in Download or Error
                            // Hubo Error en la Conexion o lo detuvo
                            info.setState(getString(R.string.lost_connection));
                            info.setGroupBtns(ItemLinks.GROUP_DEL_REC_DWN);
                            info.setDownloading(ItemLinks.DOWNLOAD_ERROR);
                        } else {
                            // Descarga Correcta
                            info.setState(getString(R.string.success_download));
                            info.setDownloading(ItemLinks.DOWNLOAD_SUCCESS);
                            info.setGroupBtns(ItemLinks.GROUP_OPN_SHR);
                            // Buscamos Thumbnail
                            info.setDrawable(Utils.getThumbnail(mActivity, info.getPath(), NO));
                            // Guardamos los Datos en la DB
                            mDbAdapter.addToDb(info);
                        }
                        break;
                    case DownloadManager.STATUS_FAILED: // 16
                        switch (reason) {
                            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                                info.setState(getString(R.string.failed_space));
                                break;
                            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                                info.setState(getString(R.string.error_failed_dir));
                                break;
                            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                                info.setState(getString(R.string.failed_existe));
                                break;

                            case DownloadManager.ERROR_CANNOT_RESUME:
                            case DownloadManager.ERROR_FILE_ERROR:
                            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                            case DownloadManager.ERROR_UNKNOWN:
                            default:
                                info.setState(getString(R.string.failed_download));
                                break;
                        }
                        info.setIndeterminate(false);
                        info.setGroupBtns(ItemLinks.GROUP_DEL_DWN);
                        info.setDownloading(ItemLinks.DOWNLOAD_ERROR);
                        break;
                    // STATUS_PENDING and any other status are shown as preparing, in state 1.
                    default:
                        info.setState(getString(R.string.prepare_download_link));
                        info.setIndeterminate(YES);
                        info.setGroupBtns(ItemLinks.GROUP_STOP);
                        info.setDownloading(ItemLinks.DOWNLOAD_RUN);
                        break;
                }

                // Actualizamos la Lista
                mAdapter.notifyDataSetChanged();

                // Cambiamos la Información de la Barra General
                changeInfoMain();
            }
        }
    }

    //==============================================================================================
    // Main, Cambiamos la Información del Main Header

    private void setInfoMain(String title, int progress,
                             boolean indeterminate, boolean unlockDownload,
                             boolean unlockStop) {

        try {
            // Actualizamos los Datos del Header, y lo mandamos a mostrar
            mInfoMain.setState(title);

            mInfoMain.setUnLockDownload(unlockDownload);
            mInfoMain.setUnLockStop(unlockStop);
            mInfoMain.setIndeterminate(indeterminate);
            mInfoMain.setProgress(progress);
            mAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            // Error al Actualizar el Header
            FirebaseCrash.logcat(Log.ERROR, TAG, "setInfoMain");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }

    }

    //==============================================================================================
    // Metodos y Funciones

    private ItemLinks getInfo(long id) {

        try {
            // Starts at 1 to skip the null header entry. Returns null when the id is not listed or
            // the lookup throws.
            for (int i = 1; i < mListItem.size(); i++) {
                ItemLinks info = mListItem.get(i);
                if (info.getId() == id) {
                    return info;
                }

            }
        } catch (Exception e) {
            // Error al Buscar Id
            FirebaseCrash.logcat(Log.ERROR, TAG, "getInfo");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }

        return null;
    }

    private void changeInfoMain() {

        try {
            // Indicamos el Título y Estado, dependiendo de las Descargas Actuales
            try {
                // Quitamos el Handler Delayed que se
                // inicializa con el DELAY, cuando creamos el Fragemnt
                mRefreshHandler.removeAllMessages();
            } catch (Exception e) {
                // Error en el Handler Delayed
            }

            int sizeList = 0;       // Tamaño de la Lista general
            int sizeRun = 0;        // Tamaño de la Lista con Status Running (1)
            int sizePaused = 0;     // Tamaño de la Lista con Status Paused (2)
            int sizeSuccess = 0;    // Tamaño de la Lista con Status SUCCESSFUL (3)
            int sizeError = 0;      // Tamaño de la Lista con Status FAILED (4)

            int iTotal = 0;
            int iBytes = 0;

            // Sin contar el Item Nullo del Header
            sizeList = mListItem.size() - 1;         // Tamaño de la Lista general

            // Hacemos un Ciclo al Arreglo de Información
            for (int i = 1; i < mListItem.size(); i++) {

                ItemLinks info = mListItem.get(i);

                if (info != null) {

                    // Obtenemos el Tamaño de los Status (Run, Paused, Error y Success)
                    if (info.getDownloading() == ItemLinks.DOWNLOAD_RUN) {
                        sizeRun++;
                    }

                    if (info.getDownloading() == ItemLinks.DOWNLOAD_PAUSED) {
                        sizePaused++;
                    }

                    if (info.getDownloading() == ItemLinks.DOWNLOAD_SUCCESS) {
                        sizeSuccess++;
                    }

                    if (info.getDownloading() == ItemLinks.DOWNLOAD_ERROR) {
                        sizeError++;
                    }

                    // Sums cover every item, including finished and failed ones, so the header
                    // percentage is measured against all listed bytes, not only the running
                    // downloads.
                    iTotal += info.getSize();

                    iBytes += info.getBytes();
                }
            }

            // Clamps to zero so an empty list, whose count is -1 after subtracting the header,
            // selects the "no downloads" branch.
            if (sizeList < 1) {
                sizeList = 0;
            }

            if (sizeList < 1) {
                // Lista Vacia
                setInfoMain(getString(R.string.not_downloads), 0,
                        NO, YES, NO);
            } else if (sizeError >= sizeList) {
                // Total de Errores, No Iniciar
                String s =
                        getString(R.string.failed_downloads, sizeError);
                // A single error uses the singular message rather than the count format.
                if (sizeError < 2) {
                    s = getString(R.string.failed_download);
                }
                setInfoMain(s, 0, NO, YES, false);
            } else if (sizeSuccess >= sizeList) {
                // Total Suuces, No Iniciar
                String s =
                        getString(R.string.success_downloads, sizeSuccess);
                if (sizeSuccess < 2) {
                    s = getString(R.string.success_download);
                }
                setInfoMain(s, 100, NO, YES, false);

            } else if (sizePaused >= sizeList) {

                // Todos Pausados
                String s = getString(R.string.paused_downloads);
                setInfoMain(s, 0, NO, NO, YES);

            } else if (sizeRun > 0) {

                // Hay Descargas en curso
                boolean bIndeterminate = YES;
                String s = getString(R.string.downloading_links);
                if (sizeRun < 2) {
                    s = getString(R.string.downloading_link);
                }

                // Buscamos Progreso de los Bytes
                int iProgress = 0;
                // Progress is shown as a number only when both totals are positive. Otherwise the
                // bar stays indeterminate.
                if ((iTotal > 0) && (iBytes > 0)) {
                    bIndeterminate = NO;
                    iProgress = Utils.getPercentageInt(iTotal, iBytes);
                    s = getString(R.string.downloaded_so_far,
                            Utils.formatFileSize(mActivity, iBytes),
                            Utils.formatFileSize(mActivity, iTotal),
                            iProgress);
                }

                setInfoMain(s, iProgress, bIndeterminate, false, true);
            } else if (sizeError > 0 && sizeSuccess > 0) {

                if (sizePaused > 0) {
                    String s = getString(R.string.success_paused_failed,
                            sizeSuccess, sizePaused, sizeError);
                    setInfoMain(s, 100, YES, NO, YES);
                } else {
                    String s = getString(R.string.success_failed,
                            sizeSuccess, sizeError);
                    setInfoMain(s, 100, NO, YES, NO);
                }
            } else if (sizeError > 0 && sizePaused > 0) {

                // Errores y Pausados
                String s = getString(R.string.failed_paused,
                        sizeError, sizePaused);
                setInfoMain(s, 0, NO, NO, YES);
            } else if (sizeSuccess > 0 && sizePaused > 0) {

                // Descargados y Pausados
                String s = getString(R.string.success_paused,
                        sizeSuccess, sizePaused);
                setInfoMain(s, 0, NO, NO, YES);
            }


        } catch (Exception e) {
            // Error al Cambiar el Estado Principal
            FirebaseCrash.logcat(Log.ERROR, TAG, "changeInfoMain");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the item must not be acted on: it has already finished (3), or it is
     * running or paused (1 or 2). Because isBusy starts as true, an exception also blocks the
     * action. Only states 0 and 4 return false.
     */
    private boolean checkInfo(ItemLinks info) {

        boolean isBusy = true;
        try {
            if (info.getDownloading() == ItemLinks.DOWNLOAD_SUCCESS) {
                // Descarga ya terminada
                Utils.showToast(mActivity, R.string.success_this_download, Toast.LENGTH_LONG);
                info.setGroupBtns(ItemLinks.GROUP_OPN_SHR);
                mAdapter.notifyDataSetChanged();
            } else if (
                    (info.getDownloading() == ItemLinks.DOWNLOAD_RUN) ||
                            (info.getDownloading() == ItemLinks.DOWNLOAD_PAUSED)) {

                Utils.showToast(mActivity, R.string.stop_this_download, Toast.LENGTH_SHORT);
                info.setGroupBtns(ItemLinks.GROUP_STOP);
                mAdapter.notifyDataSetChanged();
            } else {
                isBusy = false;
            }
        } catch (Exception e) {
            // Error al obtener estados de Info
            FirebaseCrash.logcat(Log.ERROR, TAG, "checkInfo");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }

        return isBusy;
    }

    /**
     * Returns true when the download must not start: there is no network, or storage permission is
     * missing. In the second case the permission is requested on API 23+ with request code 0. An
     * exception returns false and lets the download proceed.
     */
    private boolean checkIW() {

        try {
            if (!UtilsLink.isNetworkAvailable(mActivity.getApplicationContext())) {
                Utils.showToast(mActivity, R.string.error_http, Toast.LENGTH_SHORT);
                return true;
            } else {
                // Comprobamos los Permisos de Almacenamiento
                if (!Utils.isStoragePermission(mActivity)) {
                    Utils.showToast(mActivity, R.string.allow_store_files, Toast.LENGTH_SHORT);

                    // Pedimos los Permisos de Escritura, desde Marshmallow 6.0
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                    }

                    return true;
                }
            }
        } catch (Exception e) {
            // Error al Comprobar Internet y Permisos
            FirebaseCrash.logcat(Log.ERROR, TAG, "checkIW");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Removes every non-null entry and keeps only the header placeholder at index 0.
     */
    private void clearListItem() {
        // Limpiamos la Lista, dejando el null del Header
        try {
            Iterator<ItemLinks> itr = mListItem.iterator();
            while (itr.hasNext()) {
                ItemLinks info = itr.next();
                if (info != null) {
                    itr.remove();
                }
            }
        } catch (Exception e) {
            // Error al Limpiar la Lista
            FirebaseCrash.logcat(Log.ERROR, TAG, "clearListItem");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    /**
     * Replaces the fragment in content_frame and syncs the toolbar title and checked menu item, so
     * this fragment is gone after the call.
     */
    private void showFragment(int title, int idMenu, Fragment newFragment) {

        // Cambiamos en el FrnagmentLayout y mostramos el Nuevo Fragment
        try {

            // Cambiamos el Menu con el Item Seleccionado
            Toolbar toolbar = (Toolbar) mActivity.findViewById(R.id.toolbar);
            toolbar.setTitle(title);


            NavigationView navigationView = (NavigationView) mActivity.findViewById(R.id.nav_view);
            navigationView.setCheckedItem(idMenu);

            getFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, newFragment)
                    .commit();

        } catch (Exception e) {
            // Error al Mostrar el Fregment
            FirebaseCrash.logcat(Log.ERROR, TAG, "showFragment");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    //==============================================================================================
    // Handler y Observer

    @SuppressLint("HandlerLeak")
    private class RefreshHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            // Indicamos el Estado sin Descargas
            switch (msg.what) {

                // Enables "download all" and disables "stop all", because there is nothing to
                // stop.
                case 0:
                    // Mostramos el Cartel Sin Descargas
                    setInfoMain(
                            getString(R.string.unavailable_downloads),   // Titulo
                            0,                                                   // Progreso
                            NO,                                                // Cargando indeterminado
                            YES,                                                 // Descargar Todo
                            NO);                                               // Detener Todo

                    mAdapter.notifyDataSetChanged();


                    break;

                default:
                    break;

            }
        }

        /**
         * Only what == 0 is ever sent, so removing that code clears every pending message.
         */
        void removeAllMessages() {
            this.removeMessages(0);
        }
    }

    // Escuchará todos los Cambios en la Base de Datos del DownloadManager
    private class DownloadChangeObserver extends ContentObserver {
        private DownloadChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Both onChange overloads take the same path, so older callers without a Uri are
            // handled identically.
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // si existe el Objeto Activity
            if (mActivity != null && isAdded()) {

                Cursor c = null;
                try {

                    // Buscamos todas las Descargas
                    DownloadManager.Query query = new DownloadManager.Query();
                    c = mDownloadManager.query(query);

                    // Every row of the query is read on each change.
                    while (c != null && c.moveToNext()) {

                        final long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));

                        final int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));

                        final int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));

                        // Comprobamos si la Descarga es de
                        // la misma Aplicación
                        final String desc = c.getString(c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));

                        // Buscamos el Tiempo, Size, Download, del Id
                        final int size = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                        final int bytes = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));

                        // COLUMN_LAST_MODIFIED_TIMESTAMP - Ultima Fecha, Long
                        final long time = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP));

                        String path_url = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                        // Buscamos el DIR LocalUri, desde el Id
                        String path = Utils.removeStartFileInPath(
                                URLDecoder.decode(Utils.fromHtml(path_url), "UTF-8"));

                        Utils.log(TAG, "Decoder COLUMN_LOCAL_URI[" + path + "]");

                        final String link = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));

                        // Only downloads whose description matches one of the app names are
                        // tracked. onDownloadItem writes app_name as the description, which is how
                        // its own downloads are recognised here.
                        if (getString(R.string.app_name).equals(desc) ||
                                getString(R.string.app_name_old).equals(desc) ||
                                getString(R.string.app_name_plus).equals(desc)) {

                            // Pendiente (1), Descargando (2), Pausado (4), Descargado (8), Error (16)

                            if (
                                    (status == DownloadManager.STATUS_PENDING) ||
                                            (status == DownloadManager.STATUS_RUNNING) ||
                                            (status == DownloadManager.STATUS_PAUSED)) {

                                // Agregamos el Link a la Lista
                                addInfo(id, time, size, bytes, path, link);
                            }

                            // En el UI Thread para este ListView
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    // Almacenamos en el Item actual
                                    updateInfo(id, status, reason, size, bytes, time);
                                }
                            });
                        }


                    }

                } catch (Exception e) {
                    // Error durante the download
                    FirebaseCrash.logcat(Log.ERROR, TAG, "DownloadChangeObserver.onChange");
                    FirebaseCrash.report(e);
                    e.printStackTrace();

                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
        }
    }
}
