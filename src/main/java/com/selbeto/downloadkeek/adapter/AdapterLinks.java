/*
 * Binds a list of links to a ListView whose row 0 is a control header and whose other rows each
 * show one ItemLinks entry. getView inflates one of two layouts by view type, keeps a HolderList
 * in the view's tag, and hands off to populateHeader or populateItem. Those two run a fixed chain
 * of small setters that first reset and then set each widget, because rows are recycled. The mode
 * given at construction, SHOW_NEW or SHOW_DOWNLOADS, picks icons, hint strings and visible fields,
 * and decides whether an action sits on a click or a long click. User actions go out through the
 * two callback interfaces at the end, while the header's EditText writes its text back into the
 * shared ItemHeader.
 */
package com.selbeto.downloadkeek.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.selbeto.downloadkeek.R;
import com.selbeto.downloadkeek.other.InitImageLoader;
import com.selbeto.downloadkeek.utils.Utils;
import com.selbeto.downloadkeek.utils.UtilsError;
import com.selbeto.downloadkeek.utils.UtilsIntent;
import com.selbeto.downloadkeek.utils.UtilsMime;
import com.selbeto.downloadkeek.utils.UtilsSettings;
import com.google.firebase.crash.FirebaseCrash;

import java.util.ArrayList;

/**
 * Row 0 always uses the header layout, yet getCount is the full list size. The list's element at
 * index 0 is therefore counted but its data is never bound to a row, and an empty list shows no
 * header either.
 */
public class AdapterLinks extends BaseAdapter {

    /**
     * View types for getItemViewType. TYPE_COUNT must stay equal to the number of distinct types
     * so ListView keeps a separate recycle pool for each layout.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_COUNT = 2;

    private static final String TAG = "ADAPTER_LINKS";

    private LayoutInflater mInflater;
    private Activity mActivity;
    private ArrayList<ItemLinks> mListItem;
    private OnClickMain mClickMain;
    /**
     * Header model. The header's text watcher writes into it and the header binders read it, so
     * typed text survives a rebind of row 0.
     */
    private ItemHeader mInfoMain;
    private OnClickItem mClickItem;
    /**
     * Static, so every instance shares the loader and the text-direction flag, and each new
     * adapter overwrites both for all of them.
     */
    private static ImageLoader imageLoader;
    private static boolean bRight;
    /**
     * Modes for mShowType. Every check below compares against SHOW_DOWNLOADS, so any other value
     * takes the SHOW_NEW path.
     */
    public static final int SHOW_NEW = 0;
    public static final int SHOW_DOWNLOADS = 1;
    private int mShowType = SHOW_NEW;

    /**
     * Stores the list, model and listener references as given, without copying. Later changes by
     * the caller therefore show up on the next getView, and deleteItem removes from the caller's
     * own list.
     */
    public AdapterLinks(Activity actv, ArrayList<ItemLinks> listItem, ItemHeader infoMain,
                        OnClickMain listenerMain, OnClickItem listenerItem, int type_show) {
        this.mActivity = actv;

        mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mListItem = listItem;
        this.mInfoMain = infoMain;
        this.mClickMain = listenerMain;
        this.mClickItem = listenerItem;
        this.mShowType = type_show;
        // Refreshed on each construction; setImageItem skips network loads while it is null.
        imageLoader = InitImageLoader.getImageLoader();
        // True puts the link icon in the end slot in setLinkMulti instead of the start slot.
        bRight = mActivity.getResources().getBoolean(R.bool.is_right_to_left);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEADER;
        }
        return TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    /**
     * Counts all list elements, including the one at index 0 that sits under the header.
     */
    @Override
    public int getCount() {
        return mListItem.size();
    }

    @Override
    public ItemLinks getItem(int position) {
        return mListItem.get(position);
    }

    /**
     * The position doubles as the id, so an item's id changes when deleteItem shifts the rows
     * above it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        final HolderList holder;
        // Only a null convertView inflates. Because of getViewTypeCount, ListView hands back only
        // a view of the same type, so the cast below matches the layout.
        if (convertView == null) {
            switch (type) {
                case TYPE_HEADER:
                    convertView = mInflater.inflate(R.layout.header_item, parent, false);
                    break;
                case TYPE_ITEM:
                default:
                    convertView = mInflater.inflate(R.layout.main_new_item, parent, false);
                    break;
            }

            // The holder travels in the view's tag, so a recycled view skips the view lookups.
            holder = new HolderList(convertView);
            convertView.setTag(holder);
        } else {
            holder = (HolderList) convertView.getTag();
        }

        // Binding runs on every call, new or recycled, so each binder must overwrite everything a
        // previous row left behind.
        switch (type) {
            case TYPE_HEADER:
                populateHeader(holder);
                break;
            case TYPE_ITEM:
            default:
                populateItem(holder, position);
                break;
        }

        return convertView;
    }

    /**
     * Fills the state text and progress first, then icons, listeners and the edit field. Each step
     * has its own try, so a failure in one leaves the others applied.
     */
    private void populateHeader(final HolderList holder) {
        try {
            holder.txtState.setText(mInfoMain.getState());
            holder.progressCheck.setIndeterminate(mInfoMain.getIndeterminate());
            holder.progressCheck.setProgress(mInfoMain.getProgress());

            setIconHeader(holder);
            setClickHeader(holder);
            setEditHeader(holder);

        } catch (Exception e) {
            // Every step reports its exception and carries on, so a bad row never breaks the
            // whole list.
            FirebaseCrash.logcat(Log.ERROR, TAG, "populateHeader");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    /**
     * Picks a white icon for each unlocked action and a grey one for each locked action. The mode
     * swaps the paste, check and download icon sets, while the stop icons are the same in both
     * modes.
     */
    private void setIconHeader(final HolderList holder) {
        try {
            int iconPasteWhite, dPasteGrey, iconCheckWhite, dCheckGrey, iconDownloadWhite, dDownloadGrey, iconStopWhite, dStopGrey;
            if (mShowType == SHOW_DOWNLOADS) {
                iconPasteWhite = R.drawable.ic_note_plus_white_48dp;
                dPasteGrey = R.drawable.ic_note_plus_grey600_48dp;
                iconCheckWhite = R.drawable.ic_cloud_check_white_48dp;
                dCheckGrey = R.drawable.ic_cloud_check_grey600_48dp;
                iconDownloadWhite = R.drawable.ic_sync_white_48dp;
                dDownloadGrey = R.drawable.ic_sync_grey600_48dp;
            } else {
                iconPasteWhite = R.drawable.ic_content_paste_white_48dp;
                dPasteGrey = R.drawable.ic_content_paste_grey600_48dp;
                iconCheckWhite = R.drawable.ic_file_find_white_48dp;
                dCheckGrey = R.drawable.ic_file_find_grey600_48dp;
                iconDownloadWhite = R.drawable.ic_arrow_down_bold_circle_outline_white_48dp;
                dDownloadGrey = R.drawable.ic_arrow_down_bold_circle_outline_grey600_48dp;
            }
            dStopGrey = R.drawable.ic_stop_circle_grey600_48dp;
            iconStopWhite = R.drawable.ic_stop_circle_white_48dp;

            holder.btnPaste.setImageResource(!mInfoMain.getUnLockPaste() ? dPasteGrey : iconPasteWhite);
            holder.btnCheck.setImageResource(!mInfoMain.getUnLockCheck() ? dCheckGrey : iconCheckWhite);
            holder.btnDownload.setImageResource(!
                    mInfoMain.getUnLockDownload() ? dDownloadGrey : iconDownloadWhite);
            holder.btnStop.setImageResource(!mInfoMain.getUnLockStop() ? dStopGrey : iconStopWhite);
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "setIconHeader");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    /**
     * Keeps each header button's enabled and clickable state equal to its unlock flag, and
     * attaches action listeners only to unlocked buttons.
     */
    private void setClickHeader(final HolderList holder) {
        try {
            String tCheck, tDown, tStop;
            if (mShowType == SHOW_DOWNLOADS) {
                tCheck = mActivity.getString(R.string.show_files);
                tDown = mActivity.getString(R.string.search_downloads);
                tStop = mActivity.getString(R.string.stop_all_downloads);
            } else {
                tCheck = mActivity.getString(R.string.check_links);
                tDown = mActivity.getString(R.string.click_downloads);
                tStop = mActivity.getString(R.string.click_stop_all_check);
            }

            // The flags are read once per bind, so later changes in mInfoMain show only after the
            // header is rebound. The check button is the exception, since the text watcher updates
            // it directly.
            final boolean bUnLockPaste = mInfoMain.getUnLockPaste();
            final boolean bUnLockCheck = mInfoMain.getUnLockCheck();
            final boolean bUnLockDownload = mInfoMain.getUnLockDownload();
            final boolean bUnLockStop = mInfoMain.getUnLockStop();

            holder.btnPaste.setEnabled(bUnLockPaste);
            holder.btnPaste.setClickable(bUnLockPaste);
            holder.btnCheck.setEnabled(bUnLockCheck);
            holder.btnCheck.setClickable(bUnLockCheck);
            holder.btnDownload.setEnabled(bUnLockDownload);
            holder.btnDownload.setClickable(bUnLockDownload);
            holder.btnStop.setEnabled(bUnLockStop);
            holder.btnStop.setClickable(bUnLockStop);

            // In both modes a click pastes. In SHOW_DOWNLOADS the long click only gets a message,
            // while in SHOW_NEW it calls onLongPaste, whose return value decides whether the long
            // press is consumed.
            if (bUnLockPaste) {
                holder.btnPaste.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mClickMain.onClickPaste(holder.editTextLinks);
                    }
                });

                if (mShowType == SHOW_DOWNLOADS) {
                    Utils.setMsgLongClick(holder.btnPaste,
                            mActivity.getString(R.string.click_new_link));
                } else {
                    holder.btnPaste.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            return mClickMain.onLongPaste(holder.editTextLinks);
                        }
                    });
                }
            } else {
                // Locked buttons lose both listeners, because a recycled header would otherwise
                // keep the ones from its last bind.
                holder.btnPaste.setOnClickListener(null);
                holder.btnPaste.setOnLongClickListener(null);
            }

            if (bUnLockCheck) {
                Utils.setMsgLongClick(holder.btnCheck, tCheck);
                holder.btnCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mClickMain.onCheckText(holder.editTextLinks);
                    }
                });
            } else {
                holder.btnCheck.setOnClickListener(null);
                holder.btnCheck.setOnLongClickListener(null);
            }

            // Download and stop swap gestures by mode. SHOW_DOWNLOADS runs the action on a long
            // click and passes the hint to setMsgClick, while SHOW_NEW runs it on a click and
            // passes the hint to setMsgLongClick.
            if (bUnLockDownload) {
                if (mShowType == SHOW_DOWNLOADS) {
                    Utils.setMsgClick(holder.btnDownload, tDown);
                    holder.btnDownload.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            mClickMain.onDownloadAll();
                            return true;
                        }
                    });
                } else {
                    Utils.setMsgLongClick(holder.btnDownload, tDown);
                    holder.btnDownload.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mClickMain.onDownloadAll();
                        }
                    });
                }
            } else {
                holder.btnDownload.setOnClickListener(null);
                holder.btnDownload.setOnLongClickListener(null);
            }

            if (bUnLockStop) {
                if (mShowType == SHOW_DOWNLOADS) {
                    Utils.setMsgClick(holder.btnStop, tStop);
                    holder.btnStop.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            mClickMain.onStopAll();
                            return true;
                        }
                    });
                } else {
                    Utils.setMsgLongClick(holder.btnStop, tStop);
                    holder.btnStop.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mClickMain.onStopAll();
                        }
                    });
                }
            } else {
                holder.btnStop.setOnClickListener(null);
                holder.btnStop.setOnLongClickListener(null);
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "setClickHeader");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    /**
     * Hides the input box in SHOW_DOWNLOADS. Otherwise it restores the saved text and attaches a
     * watcher that mirrors every edit into mInfoMain.
     */
    private void setEditHeader(final HolderList holder) {
        try {
            if (mShowType == SHOW_DOWNLOADS) {
                holder.linMainEdit.setVisibility(View.GONE);
            } else {
                holder.linMainEdit.setVisibility(View.VISIBLE);
                // The text is set before this call's watcher is attached, so the initial fill does
                // not reach this new listener. The watcher of the previous bind is then removed,
                // so the field has one watcher however often the header is rebound.
                holder.editTextLinks.setEnabled(mInfoMain.getUnLockEdit());
                holder.editTextLinks.setText(mInfoMain.getText());
                holder.editTextLinks.removeTextChangedListener(holder.watcherLinks);
                // All three callbacks store the text: beforeTextChanged stores the old content and
                // the other two store the new, so mInfoMain ends on the latest text.
                holder.watcherLinks = new TextWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        if (s != null) {
                            mInfoMain.setText(s.toString());
                        } else {
                            mInfoMain.setText("");
                        }
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (s != null) {
                            mInfoMain.setText(s.toString());
                        } else {
                            mInfoMain.setText("");
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (s != null) {
                            mInfoMain.setText(s.toString());
                            if (!Utils.isEmpty(s.toString())) {
                                mInfoMain.setUnLockCheck(true);
                                holder.btnCheck.setEnabled(true);
                                holder.btnCheck.setClickable(true);
                                holder.btnCheck.setImageResource(R.drawable.ic_file_find_white_48dp);

                                Utils.setMsgLongClick(holder.btnCheck, mActivity.
                                        getString(R.string.check_links));

                                // This is the same handler setClickHeader attaches. It is set here
                                // because the button may have been locked at bind time and so has
                                // no listener.
                                holder.btnCheck.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mClickMain.onCheckText(holder.editTextLinks);
                                    }
                                });
                            } else {
                                setEnabledCheck(holder.btnCheck);
                            }
                        } else {
                            mInfoMain.setText("");
                            setEnabledCheck(holder.btnCheck);
                        }
                    }
                };
                holder.editTextLinks.addTextChangedListener(holder.watcherLinks);
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "setEditHeader");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    /**
     * Locks the check button. It clears the unlock flag in mInfoMain so the next header bind keeps
     * the button grey, then disables it, shows the grey icon and drops both listeners.
     */
    private void setEnabledCheck(ImageButton btnCheck) {
        try {
            mInfoMain.setUnLockCheck(false);
            btnCheck.setEnabled(false);
            btnCheck.setClickable(false);
            btnCheck.setImageResource(R.drawable.ic_file_find_grey600_48dp);
            btnCheck.setOnClickListener(null);
            btnCheck.setOnLongClickListener(null);
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "setEnabledCheck");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    /**
     * Order matters here: setDataItem fills the size, saved, percentage and time texts that
     * setClickBtnsItem later reads into its hint strings.
     */
    private void populateItem(final HolderList holder, final int position) {
        try {
            final ItemLinks info = mListItem.get(position);

            // The background is taken straight from the item as a resource id.
            holder.linLinkItem.setBackgroundResource(info.getIdbackground());
            setLinkMulti(holder, info);
            setImageItem(holder.imgLinkItem, holder.imgNetLinkItem, info);
            setDataItem(holder, info);
            setShowItem(holder, info);
            setShowGroupBtns(holder, info.getGroupBtns());
            setClickBtnsItem(holder, info);
            setZoomThumbnail(holder, info);
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "populateItem");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    /**
     * Puts a link icon beside the link text. If a drawable fails to load, the icon left by the
     * recycled row stays.
     */
    private void setLinkMulti(final HolderList holder, ItemLinks info) {
        try {
            // More than one link gets a one-shot blink of four 200 ms frames, yellow and white
            // twice, 800 ms in total. A null or single-entry multi-link list takes the static icon
            // branch.
            if (info.getMultiLink() != null && info.getMultiLink().size() > 1) {
                final Drawable dYellow = Utils.getDrawable(mActivity, R.drawable.ic_down_yellow);
                final Drawable dWhite = Utils.getDrawable(mActivity, R.drawable.ic_down);
                if (dYellow != null && dWhite != null) {
                    final AnimationDrawable animation = new AnimationDrawable();
                    animation.addFrame(dYellow, 200);
                    animation.addFrame(dWhite, 200);
                    animation.addFrame(dYellow, 200);
                    animation.addFrame(dWhite, 200);
                    animation.setOneShot(true);
                    // Right-to-left layouts put the icon in the end slot; others use the start
                    // slot.
                    if (bRight) {
                        holder.txtLinkItem.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                animation, null);
                    } else {
                        holder.txtLinkItem.setCompoundDrawablesWithIntrinsicBounds(animation, null,
                                null, null);
                    }
                    // Started through post, so the animation begins from the view's message queue
                    // after this bind returns rather than while the row is still being built.
                    holder.txtLinkItem.post(new Runnable() {
                        @Override
                        public void run() {
                            animation.start();
                        }
                    });
                }
            } else {
                Drawable dLink = Utils.getDrawable(mActivity, R.drawable.ic_link);
                if (dLink != null) {
                    if (bRight) {
                        holder.txtLinkItem.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                dLink, null);
                    } else {
                        holder.txtLinkItem.setCompoundDrawablesWithIntrinsicBounds(dLink, null,
                                null, null);
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "setLinkMulti");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    /**
     * The fallback icon comes from the MIME type when the item has no error, and is the grey alert
     * icon otherwise.
     */
    private void setImageItem(ImageView iv, NetworkImageView niv, ItemLinks info) {
        try {
            final String urlThumbnail = info.getUrlThumbnail();

            int id_drawable;
            if (UtilsError.notError(info.getError())) {
                id_drawable = UtilsMime.getIconByMime(info.getMime());
            } else {
                id_drawable = R.drawable.ic_alert_circle_outline_grey600_48dp;
            }

            // With no thumbnail URL, a drawable held by the item goes to the plain ImageView.
            // setShowItem then hides the network view, whose old content is left as is.
            if (Utils.isEmpty(urlThumbnail)) {
                Drawable d = info.getDrawable();
                if (d != null) {
                    iv.setImageDrawable(d);
                } else {
                    niv.setDefaultImageResId(id_drawable);
                    if (imageLoader != null) {
                        // A null URL makes Volley's NetworkImageView drop any pending request of
                        // the recycled row and show the default image set just above.
                        niv.setImageUrl(null, null);
                    }
                }
            } else {
                // The default icon is set before the URL so it shows while the thumbnail is
                // loading.
                niv.setDefaultImageResId(id_drawable);
                if (imageLoader != null) {
                    niv.setImageUrl(urlThumbnail, imageLoader);
                }
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "setImageItem");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    /**
     * Writes all texts and the item progress bar; which of them are visible is left to
     * setShowItem.
     */
    private void setDataItem(HolderList holder, ItemLinks info) {
        try {
            int iPercentage = Utils.getPercentageInt(info.getSize(), info.getBytes());

            String fullName;
            // SHOW_NEW joins the name and the MIME value with a dot, so name "song" and MIME "mp3"
            // show as "song.mp3". SHOW_DOWNLOADS shows the name alone.
            if (mShowType == SHOW_DOWNLOADS) {
                fullName = info.getName();
            } else {
                fullName = info.getName() + "." + info.getMime();
            }

            int progress;
            // The bar shows the percentage only while getDownloading is above zero. At zero or
            // below it is reset to 0, so a recycled row does not keep another item's progress.
            if (info.getDownloading() > 0) {
                progress = iPercentage;
            } else {
                progress = 0;
            }

            holder.txtLinkItem.setText(info.getLinkShow());
            holder.txtNameItem.setText(fullName);
            holder.txtDirItem.setText(info.getDir());
            holder.txtTimeItem.setText(Utils.getDateTimeToShow(mActivity, info.getTime()));
            holder.txtStateItem.setText(info.getState());
            holder.progressCheckItem.setIndeterminate(info.getIndeterminate());
            holder.progressCheckItem.setProgress(progress);
            holder.txtSizeTotalItem.setText(Utils.formatFileSize(mActivity, info.getSize()));
            holder.txtSizeSaveItem.setText(Utils.formatFileSize(mActivity, info.getBytes()));
            // Despite its field name, this view holds the percentage text built from size and
            // saved bytes.
            holder.txtDownloadSpeedItem.setText(Utils.getPercentageText(mActivity, info.getSize(),
                    info.getBytes()));
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "setDataItem");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    /**
     * Resets every field to a baseline first, because a recycled row keeps the visibility of its
     * previous item. It then applies the mode and error overrides, and finally the size and time
     * rules.
     */
    private void setShowItem(HolderList holder, ItemLinks info) {
        try {
            holder.txtLinkItem.setMaxLines(1);
            holder.txtLinkItem.setVisibility(View.VISIBLE);
            holder.txtNameItem.setVisibility(View.VISIBLE);
            holder.txtSizeTotalItem.setVisibility(View.GONE);
            holder.txtSizeSaveItem.setVisibility(View.GONE);
            holder.txtDownloadSpeedItem.setVisibility(View.GONE);
            holder.txtDirItem.setVisibility(View.VISIBLE);
            holder.txtTimeItem.setVisibility(View.GONE);
            holder.imgLinkItem.setVisibility(View.GONE);
            holder.imgNetLinkItem.setVisibility(View.VISIBLE);

            if (mShowType == SHOW_DOWNLOADS) {
                holder.txtLinkItem.setVisibility(View.GONE);
            }

            // An existing-URL error gives the link up to three lines and hides the name and
            // directory.
            if (info.getError() == UtilsError.ERROR_EXISTS_URL) {
                holder.txtLinkItem.setMaxLines(3);
                holder.txtNameItem.setVisibility(View.GONE);
                holder.txtDirItem.setVisibility(View.GONE);
            }

            // Mirrors setImageItem: only a local drawable with no thumbnail URL uses the plain
            // ImageView.
            if (Utils.isEmpty(info.getUrlThumbnail()) && info.getDrawable() != null) {
                holder.imgLinkItem.setVisibility(View.VISIBLE);
                holder.imgNetLinkItem.setVisibility(View.GONE);
            }

            setShowSizes(holder, info);
            setShowTime(holder, info);
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "setShowItem");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    /**
     * All three size fields show in SHOW_DOWNLOADS or while getDownloading is above zero.
     * Otherwise only the total can show, for an existing-file error or for an error-free item when
     * the size setting is on. Other errors leave it hidden from setShowItem's baseline.
     */
    private void setShowSizes(HolderList holder, ItemLinks info) {
        try {
            if (mShowType == SHOW_DOWNLOADS || info.getDownloading() > 0) {
                holder.txtSizeTotalItem.setVisibility(View.VISIBLE);
                holder.txtSizeSaveItem.setVisibility(View.VISIBLE);
                holder.txtDownloadSpeedItem.setVisibility(View.VISIBLE);
            } else {
                if (info.getError() == UtilsError.ERROR_EXISTS_FILE) {
                    holder.txtSizeTotalItem.setVisibility(View.VISIBLE);
                } else if (UtilsError.notError(info.getError())) {
                    if (UtilsSettings.checkShowSize()) {
                        holder.txtSizeTotalItem.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "setShowSizes");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    /**
     * Only turns the time on; setShowItem has already hidden it for every other case.
     */
    private void setShowTime(HolderList holder, ItemLinks info) {
        try {
            if (mShowType == SHOW_DOWNLOADS ||
                    info.getError() == UtilsError.ERROR_EXISTS_FILE ||
                    info.getDownloading() == ItemLinks.DOWNLOAD_SUCCESS) {
                holder.txtTimeItem.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "setShowTime");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    /**
     * Hides every button and separator and shows the progress bar, then reveals the set named by
     * gr. Any value not in the switch shows only the stop button.
     */
    private void setShowGroupBtns(HolderList holder, int gr) {
        try {
            holder.progressCheckItem.setVisibility(View.VISIBLE);
            holder.btnDownloadItem.setVisibility(View.GONE);
            holder.btnReCheckItem.setVisibility(View.GONE);
            holder.btnStopItem.setVisibility(View.GONE);
            holder.btnDeleteItem.setVisibility(View.GONE);
            holder.btnIgnoreItem.setVisibility(View.GONE);
            holder.btnOpenItem.setVisibility(View.GONE);
            holder.btnShareItem.setVisibility(View.GONE);
            holder.vIgnoreItem.setVisibility(View.GONE);
            holder.vDeleteItem.setVisibility(View.GONE);
            holder.vReCheckItem.setVisibility(View.GONE);
            holder.vShareItem.setVisibility(View.GONE);
            holder.vLine.setVisibility(View.GONE);

            switch (gr) {
                case ItemLinks.GROUP_OPN_SHR:
                    holder.btnOpenItem.setVisibility(View.VISIBLE);
                    holder.btnShareItem.setVisibility(View.VISIBLE);
                    holder.vShareItem.setVisibility(View.VISIBLE);
                    break;
                case ItemLinks.GROUP_DEL_REC:
                    holder.btnDeleteItem.setVisibility(View.VISIBLE);
                    holder.btnReCheckItem.setVisibility(View.VISIBLE);
                    holder.vDeleteItem.setVisibility(View.VISIBLE);
                    break;
                case ItemLinks.GROUP_DEL_REC_IGN:
                    holder.btnDeleteItem.setVisibility(View.VISIBLE);
                    holder.btnReCheckItem.setVisibility(View.VISIBLE);
                    holder.btnIgnoreItem.setVisibility(View.VISIBLE);
                    holder.vDeleteItem.setVisibility(View.VISIBLE);
                    holder.vIgnoreItem.setVisibility(View.VISIBLE);
                    break;
                // GROUP_DEL and GROUP_OPN_SHR_IGN replace the progress bar with vLine.
                case ItemLinks.GROUP_DEL:
                    holder.btnDeleteItem.setVisibility(View.VISIBLE);
                    holder.vLine.setVisibility(View.VISIBLE);
                    holder.progressCheckItem.setVisibility(View.GONE);
                    break;
                case ItemLinks.GROUP_DEL_DWN:
                    holder.btnDeleteItem.setVisibility(View.VISIBLE);
                    holder.btnDownloadItem.setVisibility(View.VISIBLE);
                    holder.vDeleteItem.setVisibility(View.VISIBLE);
                    break;
                case ItemLinks.GROUP_DEL_REC_DWN:
                    holder.btnDeleteItem.setVisibility(View.VISIBLE);
                    holder.btnReCheckItem.setVisibility(View.VISIBLE);
                    holder.btnDownloadItem.setVisibility(View.VISIBLE);
                    holder.vDeleteItem.setVisibility(View.VISIBLE);
                    holder.vReCheckItem.setVisibility(View.VISIBLE);
                    break;
                case ItemLinks.GROUP_OPN_SHR_IGN:
                    holder.btnIgnoreItem.setVisibility(View.VISIBLE);
                    holder.btnOpenItem.setVisibility(View.VISIBLE);
                    holder.btnShareItem.setVisibility(View.VISIBLE);
                    holder.vShareItem.setVisibility(View.VISIBLE);
                    holder.vIgnoreItem.setVisibility(View.VISIBLE);
                    holder.vLine.setVisibility(View.VISIBLE);
                    holder.progressCheckItem.setVisibility(View.GONE);
                    break;
                default:
                    holder.btnStopItem.setVisibility(View.VISIBLE);
                    break;
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "setShowGroupBtns");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    /**
     * Attaches handlers to every button, whether or not setShowGroupBtns made it visible. Each
     * action runs on a long click while the click gets the hint text. The listeners capture this
     * bind's info, so a recycled row acts on its new item only after it is rebound.
     */
    private void setClickBtnsItem(final HolderList holder, final ItemLinks info) {
        try {
            String tSTOP = mActivity.getString(R.string.click_stop_check);
            String tDownLong = mActivity.getString(R.string.click_long_download);
            String tDeleteLong = mActivity.getString(R.string.click_long_del_link);
            String tReCheck = mActivity.getString(R.string.click_long_recheck);
            String tIgnore = mActivity.getString(R.string.click_long_ignore);
            String tOpen = mActivity.getString(R.string.click_long_open);
            String tShare = mActivity.getString(R.string.click_long_share);
            // These read the texts setDataItem has just written, so that call must come first.
            String tSize = mActivity.getString(R.string.file_size, holder.txtSizeTotalItem.getText());
            String tFar = mActivity.getString(R.string.download_far, holder.txtSizeSaveItem.getText());
            String tPercentage = mActivity.getString(R.string.download_far_percentage,
                                                            holder.txtDownloadSpeedItem.getText());
            String tTimeCreated = mActivity.getString(R.string.creation_file_time, holder.txtTimeItem.getText());

            // SHOW_DOWNLOADS swaps only the stop, download and delete hints; the rest are shared
            // by both modes.
            if (mShowType == SHOW_DOWNLOADS) {
                tSTOP = mActivity.getString(R.string.click_stop_download);
                tDownLong = mActivity.getString(R.string.click_long_redownload);
                tDeleteLong = mActivity.getString(R.string.click_long_del_file);
            }

            Utils.setMsgClick(holder.btnStopItem, tSTOP);
            holder.btnStopItem.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mClickItem.onStopItem(info);
                    return true;
                }
            });

            Utils.setMsgClick(holder.btnDownloadItem, tDownLong);
            holder.btnDownloadItem.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mClickItem.onDownloadItem(info);
                    return true;
                }
            });

            Utils.setMsgClick(holder.btnReCheckItem, tReCheck);
            holder.btnReCheckItem.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mClickItem.onReCheckItem(info);
                    return true;
                }
            });

            Utils.setMsgClick(holder.btnDeleteItem, tDeleteLong);
            holder.btnDeleteItem.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mClickItem.onDeleteItem(info);
                    return true;
                }
            });

            Utils.setMsgClick(holder.btnIgnoreItem, tIgnore);
            holder.btnIgnoreItem.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mClickItem.onIgnoreErrorItem(info);
                    return true;
                }
            });

            Utils.setMsgClick(holder.btnOpenItem, tOpen);
            holder.btnOpenItem.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Open and share act on the item's local path, not on its link.
                    UtilsIntent.launchFile(mActivity, info.getPath(), true);
                    return true;
                }
            });

            Utils.setMsgClick(holder.btnShareItem, tShare);
            holder.btnShareItem.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    UtilsIntent.shareFile(mActivity, info.getPath(), true);
                    return true;
                }
            });

            // The size, saved, percentage and time texts only get hint messages, each built from
            // that view's current text.
            Utils.setMsgClick(holder.txtSizeTotalItem, tSize);
            Utils.setMsgClick(holder.txtSizeSaveItem, tFar);
            Utils.setMsgClick(holder.txtDownloadSpeedItem, tPercentage);
            Utils.setMsgClick(holder.txtTimeItem, tTimeCreated);

            setLinkItem(holder, info);
            setNameDirItem(holder, info);
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "setClickBtnsItem");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    /**
     * For an existing file or in SHOW_DOWNLOADS, the name and directory only get an explanation
     * and their long clicks are cleared. Otherwise a click starts the rename or the directory
     * change, and the rename also receives the row container.
     */
    private void setNameDirItem(final HolderList holder, final ItemLinks info) {
        try {
            if (info.getError() == UtilsError.ERROR_EXISTS_FILE || mShowType == SHOW_DOWNLOADS) {
                Utils.setMsgClick(holder.txtNameItem, mActivity.getString(R.string.name_file));
                Utils.setMsgClick(holder.txtDirItem, mActivity.getString(R.string.dir_save));
                holder.txtNameItem.setOnLongClickListener(null);
                holder.txtDirItem.setOnLongClickListener(null);
            } else {
                Utils.setMsgLongClick(holder.txtNameItem, mActivity.getString(R.string.change_name_type));
                Utils.setMsgLongClick(holder.txtDirItem, mActivity.getString(R.string.change_dir));
                holder.txtNameItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mClickItem.onChangeNameItem(info, holder.linLinkItem);
                    }
                });
                holder.txtDirItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mClickItem.onChangeDirItem(info);
                    }
                });
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "setNameDirItem");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    /**
     * In SHOW_DOWNLOADS both link listeners are cleared. In SHOW_NEW a click edits the link and a
     * long click opens the shown link.
     */
    private void setLinkItem(final HolderList holder, final ItemLinks info) {
        try {
            if (mShowType == SHOW_DOWNLOADS) {
                holder.txtLinkItem.setOnClickListener(null);
                holder.txtLinkItem.setOnLongClickListener(null);
            } else {
                holder.txtLinkItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mClickItem.onChangeLinkItem(info);
                    }
                });
                holder.txtLinkItem.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        UtilsIntent.openLink(mActivity, info.getLinkShow(), true);
                        return true;
                    }
                });
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "setLinkItem");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    /**
     * Chooses what a tap on the thumbnail does: open the saved file on long click, zoom on click,
     * or show only a no-thumbnail message.
     */
    private void setZoomThumbnail(final HolderList holder, final ItemLinks info) {
        try {
            if (mShowType == SHOW_DOWNLOADS) {
                // In SHOW_DOWNLOADS only a finished download opens; every other state gets the
                // no-thumbnail message.
                if (info.getDownloading() == ItemLinks.DOWNLOAD_SUCCESS) {
                    clickThumbnail(holder, info);
                } else {
                    notThumbnail(holder);
                }
            } else {
                // In SHOW_NEW an existing file with a path opens like a finished download.
                // Otherwise an image URL enables zoom, which receives whichever of the two image
                // views was tapped.
                if (info.getError() == UtilsError.ERROR_EXISTS_FILE && !Utils.isEmpty(info.getPath())) {
                    clickThumbnail(holder, info);
                } else if (!Utils.isEmpty(info.getUrlImage())) {
                    Utils.setMsgLongClick(holder.imgLinkItem, mActivity.getString(R.string.thumb_zoom));
                    Utils.setMsgLongClick(holder.imgNetLinkItem, mActivity.getString(R.string.thumb_zoom));
                    holder.imgLinkItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mClickItem.onZoomThumbnail(info, v);
                        }
                    });
                    holder.imgNetLinkItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mClickItem.onZoomThumbnail(info, v);
                        }
                    });
                } else {
                    notThumbnail(holder);
                }
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "setZoomThumbnail");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    /**
     * Both gestures on both image views get the same message.
     */
    private void notThumbnail(HolderList holder) {
        try {
            String tNot = mActivity.getString(R.string.thumb_not);

            Utils.setMsgLongClick(holder.imgLinkItem, tNot);
            Utils.setMsgClick(holder.imgLinkItem, tNot);

            Utils.setMsgLongClick(holder.imgNetLinkItem, tNot);
            Utils.setMsgClick(holder.imgNetLinkItem, tNot);
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "notThumbnail");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    /**
     * Both image views get the hint and open the file at info's path on long click, since only one
     * of them is visible in a row.
     */
    private void clickThumbnail(final HolderList holder, final ItemLinks info) {
        try {
            Utils.setMsgClick(holder.imgLinkItem, mActivity.getString(R.string.click_long_open));
            Utils.setMsgClick(holder.imgNetLinkItem, mActivity.getString(R.string.click_long_open));

            holder.imgLinkItem.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    UtilsIntent.launchFile(mActivity, info.getPath(), true);
                    return true;
                }
            });
            holder.imgNetLinkItem.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    UtilsIntent.launchFile(mActivity, info.getPath(), true);
                    return true;
                }
            });
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "clickThumbnail");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    /**
     * ArrayList.remove(Object) drops the first element equal to info and does nothing if there is
     * none. The redraw then rebinds all rows, whose positions and ids shift.
     */
    public void deleteItem(ItemLinks info) {
        try {
            mListItem.remove(info);
            notifyDataSetChanged();
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "deleteItem");
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    /**
     * Header actions. The paste and check handlers receive the header EditText to read or fill.
     */
    public interface OnClickMain {
        void onClickPaste(final EditText inInput);

        /**
         * Returned as the long-click result, so true consumes the press.
         */
        boolean onLongPaste(final EditText inInput);

        void onCheckText(final EditText inInput);

        void onDownloadAll();

        void onStopAll();
    }

    /**
     * Row actions, each given the ItemLinks captured when the row was bound.
     */
    public interface OnClickItem {
        void onStopItem(ItemLinks info);

        void onDownloadItem(ItemLinks info);

        void onReCheckItem(ItemLinks info);

        void onDeleteItem(ItemLinks info);

        void onIgnoreErrorItem(ItemLinks info);

        /**
         * Also receives the row's container view.
         */
        void onChangeNameItem(final ItemLinks info, final ViewGroup inLinear);

        void onChangeDirItem(final ItemLinks info);

        void onChangeLinkItem(final ItemLinks info);

        /**
         * Also receives the image view that was tapped.
         */
        void onZoomThumbnail(final ItemLinks info, final View v);
    }
}
