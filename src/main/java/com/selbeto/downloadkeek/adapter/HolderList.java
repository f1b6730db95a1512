/*
 * Caches the child views of one list row, so a bind can fill them without calling findViewById
 * each time. One holder covers two row kinds. The first is the main edit row, with the links box
 * and its paste, check, download and stop controls. The second is a link item row, with its name,
 * sizes, speed, folder, time, state and action buttons. The constructor looks up both groups in
 * the same inflated view, so any field whose id is absent from that layout stays null and must be
 * checked or skipped by the caller.
 */
package com.selbeto.downloadkeek.adapter;

import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.selbeto.downloadkeek.R;

/*
 * todo: Declarar/Asignar elementos del Layout para Reutilizacion.
 */

class HolderList
{
	// Components main item.
	LinearLayout linMainEdit;
	EditText editTextLinks;
	/**
	 * The watcher the last bind put on editTextLinks, replaced on each bind.
	 */
	TextWatcher watcherLinks;
	ImageButton btnPaste;
	ImageButton btnCheck;
	ImageButton btnDownload;
	ImageButton btnStop;
	ProgressBar progressCheck;
	TextView txtState;

	// Components to each item in the list.
	LinearLayout linLinkItem;
	TextView txtLinkItem;
	TextView txtNameItem;
	TextView txtSizeTotalItem;
	TextView txtSizeSaveItem;
	TextView txtDownloadSpeedItem;
	TextView txtDirItem;
	TextView txtTimeItem;
	TextView txtStateItem;
	/**
	 * Per-item action buttons; which of them a row shows is left to the code that binds it, not
	 * decided here.
	 */
	ImageButton btnStopItem;
	ImageButton btnDownloadItem;
	ImageButton btnReCheckItem;
	ImageButton btnDeleteItem;
	ImageButton btnIgnoreItem;
	ImageButton btnOpenItem;
	ImageButton btnShareItem;
	ProgressBar progressCheckItem;
	ImageView imgLinkItem;
	/**
	 * A Volley NetworkImageView, which can load its picture from a URL, kept beside the plain
	 * ImageView imgLinkItem.
	 */
	NetworkImageView imgNetLinkItem;
	View vLine;
	View vReCheckItem, vDeleteItem, vIgnoreItem, vShareItem;

	/**
	 * Each lookup runs once per holder; nothing here sets text or listeners, which is left to the
	 * bind code.
	 */
	HolderList(View view) {
		// Todo: Cargar components main item.
		linMainEdit = (LinearLayout) view.findViewById(R.id.lin_main_edit);
		// Each cast throws ClassCastException if the layout uses another widget type for that id,
		// and gives null if the id is missing.
		editTextLinks = (EditText) view.findViewById(R.id.editText_links);
		btnPaste = (ImageButton) view.findViewById(R.id.btn_paste);
		btnCheck = (ImageButton) view.findViewById(R.id.btn_check);
		btnDownload = (ImageButton) view.findViewById(R.id.btn_download);
		btnStop = (ImageButton) view.findViewById(R.id.btn_stop);
		progressCheck = (ProgressBar) view.findViewById(R.id.progress_check);
		txtState = (TextView) view.findViewById(R.id.txt_state);

		// Todo: Cargar components en todos las herramientas en cada item en la lista
		linLinkItem = (LinearLayout) view.findViewById(R.id.lin_link_item);
		txtLinkItem = (TextView) view.findViewById(R.id.txt_link_item);
		txtNameItem = (TextView) view.findViewById(R.id.txt_name_item);
		txtSizeTotalItem = (TextView) view.findViewById(R.id.txt_size_total_item);
		txtSizeSaveItem = (TextView) view.findViewById(R.id.txt_size_save_item);
		txtDownloadSpeedItem = (TextView) view.findViewById(R.id.txt_download_speed_item);
		txtDirItem = (TextView) view.findViewById(R.id.txt_dir_item);
		txtTimeItem = (TextView) view.findViewById(R.id.txt_time_item);
		txtStateItem = (TextView) view.findViewById(R.id.txt_state_item);
		btnStopItem = (ImageButton) view.findViewById(R.id.btn_stop_item);
		btnDownloadItem = (ImageButton) view.findViewById(R.id.btn_download_item);
		btnReCheckItem = (ImageButton) view.findViewById(R.id.btn_re_check_item);
		btnDeleteItem = (ImageButton) view.findViewById(R.id.btn_del_item);
		btnIgnoreItem = (ImageButton) view.findViewById(R.id.btn_ignore_item);
		btnOpenItem = (ImageButton) view.findViewById(R.id.btn_open_item);
		btnShareItem = (ImageButton) view.findViewById(R.id.btn_share_item);
		progressCheckItem = (ProgressBar) view.findViewById(R.id.progress_check_item);
		imgLinkItem = (ImageView) view.findViewById(R.id.img_link_item);
		imgNetLinkItem = (NetworkImageView) view.findViewById(R.id.img_net_link_item);
		// vLine and the v*Item views are stored as plain View, so no cast can fail here whatever
		// widget type the layout uses for them.
		vLine = view.findViewById(R.id.v_line);
		vReCheckItem = view.findViewById(R.id.v_re_check_item);
		vDeleteItem = view.findViewById(R.id.v_del_item);
		vIgnoreItem = view.findViewById(R.id.v_ignore_item);
		vShareItem = view.findViewById(R.id.v_share_item);
	}
}
