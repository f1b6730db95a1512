/*
 * Resolves a Tumblr post link held in an ItemLinks into downloadable media on a background thread,
 * filling in the item's download link, name, extension, folder, image, size and error code.
 * doInBackground fetches the post HTML, reads its og:type meta tag and branches on it. Photo posts
 * collect every og:image URL as a multi-link list. Audio posts follow the audio player iframe to
 * read a stream URL and post key, and video posts follow the first iframe to read a source tag.
 * get_cancel is polled between network steps, and onPostExecute hands ERROR_NOT_MEDIA results to
 * SyncSavedeo before the listener is reached.
 */
package com.selbeto.downloadkeek.sync;

import android.os.AsyncTask;
import android.util.Log;

import com.selbeto.downloadkeek.adapter.ItemLinks;
import com.selbeto.downloadkeek.adapter.ItemMultiLinks;
import com.selbeto.downloadkeek.fragment.FrgntNew;
import com.selbeto.downloadkeek.utils.Utils;
import com.selbeto.downloadkeek.utils.UtilsError;
import com.selbeto.downloadkeek.utils.UtilsFolder;
import com.selbeto.downloadkeek.utils.UtilsLink;
import com.selbeto.downloadkeek.utils.UtilsMatcher;
import com.selbeto.downloadkeek.utils.UtilsMime;
import com.selbeto.downloadkeek.utils.UtilsSettings;
import com.selbeto.downloadkeek.utils.UtilsTumblr;
import com.google.firebase.crash.FirebaseCrash;

import java.net.URLEncoder;
import java.util.ArrayList;

public class SyncTumblr extends AsyncTask<ItemLinks, Void, ItemLinks> {

	private static final String TAG = "SYNC_TUMBLR";

	/**
	 * Receives the finished item from onPostExecute, from the SyncSavedeo callback, or from
	 * onCancelled.
	 */
	public interface sync_tumblr_Listener {
		void onComplete(ItemLinks info);
	}

	/**
	 * Serves as both input and result: doInBackground ignores its varargs, mutates this instance
	 * and returns it.
	 */
	private ItemLinks mInfo;
	private sync_tumblr_Listener mListener;

	public SyncTumblr(ItemLinks info, sync_tumblr_Listener call) {
		mInfo = info;
		mListener = call;
	}

	@Override
	protected ItemLinks doInBackground(ItemLinks... arg0) {
		// Exceptions are only printed, so the item comes back with whatever fields and error were
		// set before the failure.
		try {
			String link = mInfo.getLinkDownload();

			// Check cancel
			if (get_cancel())
				return mInfo;

			// Get HTML
			String html = get_html(link);
			// get_html has already retried through the redirect location, so an empty result means
			// neither attempt produced a page.
			if (Utils.isEmpty(html)) {
				// Can't get HTML
				mInfo.setError(UtilsError.ERROR_URL);
				return mInfo;
			}

			// Get Type
			String type = UtilsMatcher.findRegex(html,
			        "<\\s*meta.*?property\\s*=\\s*['\"]og:type['\"].*?content\\s*=\\s*['\"]([^'\"]*)", false);
			Utils.log(TAG, "Type [" + type + "]");
			if (Utils.isEmpty(type)) {
				// Can't get type
				mInfo.setError(UtilsError.ERROR_URL);
				return mInfo;
			}

			// Check cancel
			if (get_cancel())
				return mInfo;

			// Get Content
			if (UtilsMatcher.containsText(type, "photo", true)) {
				// Numbers images in the order they are added. Only id 0 fills the item's main
				// link, name, extension, thumbnail and size, and only id 0 passes true as the last
				// constructor argument.
				int idImg = 0;

				ArrayList<ItemMultiLinks> mMultiLinkImages = new ArrayList<ItemMultiLinks>();
				// Get all images link
				ArrayList<String> mLinkImages = UtilsMatcher.whileRegex(html,
				        "<\\s*meta.*?property\\s*=\\s*['\"]og:image['\"].*?content\\s*=\\s*['\"]([^'\"]*)");

				int iSize;
				String imgExt;
				for (String lImg : mLinkImages) {

					// Check cancel
					if (get_cancel())
						return mInfo;

					// The extension comes from each image URL, defaulting to JPG.
					imgExt = UtilsMime.getExtension(lImg, "JPG");

					// Add links
					iSize = -1;
					// Later images keep iSize at -1 and make no size request, so only the first
					// image costs an extra network call.
					if (idImg == 0) {
						// set size image
						iSize = setSize(lImg);
						// set link
						mInfo.setLinkDownload(lImg);
						setNameVideo(html);
						// set mime
						setMimeDir(lImg, "JPG");
						// Image thumbnail
						mInfo.setUrlImage(lImg);
						mInfo.setUrlThumbnail(lImg);
					}
					ItemMultiLinks it = new ItemMultiLinks(idImg, 0, iSize, lImg, imgExt, "",
					        lImg, lImg, idImg == 0);
					// Check
					if (mMultiLinkImages.add(it))
						// Add ID
						idImg++;
				}

				if (get_cancel())
					return mInfo;

				// A photo type with no og:image tags ends as ERROR_NOT_MEDIA, which onPostExecute
				// routes to SyncSavedeo.
				if (mMultiLinkImages.size() < 1) {
					mInfo.setError(UtilsError.ERROR_NOT_MEDIA);
				} else {
					// set links images
					mInfo.setMultiLink(mMultiLinkImages);
					// Update Error
					UtilsError.updateError(mInfo);
				}

			} else if (UtilsMatcher.containsText(type, "audio", true)) {
				if (get_cancel())
					return mInfo;

				String url_page_audio = UtilsMatcher.findRegex(html,
				        "([^'\"]*audio_player_iframe[^'\"]*)", true);

				Utils.log(TAG, "url_page_audio [" + url_page_audio + "]");
				// Fewer than 10 characters counts as no player URL found; the stream URL below
				// uses the same threshold.
				if (url_page_audio.length() < 10) {
					mInfo.setError(UtilsError.ERROR_NOT_MEDIA);
				} else {
					// Get Page Audio
					String htmlPage = UtilsLink.getSourceHtml(url_page_audio);

					String streamUrl = getStreamData(htmlPage, "data-stream-url\\s*=\\s*['\"]([^'\"]*)");
					String postKey = getStreamData(htmlPage, "data-post-key\\s*=\\s*['\"]([^'\"]*)");
					Utils.log(TAG, "streamUrl [" + streamUrl + "]");
					Utils.log(TAG, "postKey [" + postKey + "]");
					if (streamUrl.length() < 10) {
						mInfo.setError(UtilsError.ERROR_NOT_MEDIA);
					} else {
						String urlDownload;
						// Check Tumblr
						if (UtilsTumblr.isTumblr(streamUrl)) {
							// Add audio key
							if (Utils.isEmpty(postKey)) {
								mInfo.setError(UtilsError.ERROR_NOT_MEDIA);
								return mInfo;
							}
							// For a stream S and key K the link becomes S?play_key=K. A Tumblr
							// stream without a key is rejected rather than used bare.
							urlDownload = streamUrl + "?play_key=" + postKey;
						} else {
							// Streams not recognised by UtilsTumblr are used unchanged.
							urlDownload = streamUrl;
						}

						if (get_cancel())
							return mInfo;

						Utils.log(TAG, "urlDownload [" + urlDownload + "]");

						// Add link
						mInfo.setLinkDownload(urlDownload);

						// Image
						setImage(htmlPage, "data-cover\\s*=\\s*['\"]([^'\"]*)");

						// set name audio
						setNameAudio(htmlPage, html);

						// set mime
						setMimeDir(urlDownload, "MP3");

						// Size
						setSize(urlDownload);
						// Update Error
						UtilsError.updateError(mInfo);
					}
				}

			} else if (UtilsMatcher.containsText(type, "video", true)) {
				if (get_cancel())
					return mInfo;

				// IFRAME
				String urlPageVideo = UtilsMatcher.findRegex(html, "<\\s*iframe.*?src\\s*=\\s*['\"]([^'\"]*)", true);
				// Only the first iframe on the post page is followed.
				if (Utils.isEmpty(urlPageVideo)) {
					mInfo.setError(UtilsError.ERROR_NOT_MEDIA);
				} else {
					// Check cancel
					if (get_cancel())
						return mInfo;

					// Get URL Video
					String htmlVideo = UtilsLink.getSourceHtml(urlPageVideo);
					if (Utils.isEmpty(htmlVideo)) {
						mInfo.setError(UtilsError.ERROR_NOT_MEDIA);
					} else {

						// VIDEO URL
						if (get_cancel())
							return mInfo;

						// SRC URL
						String urlVideo = UtilsMatcher.findRegex(htmlVideo,
						        "<\\s*source.*?src\\s*=\\s*['\"]([^'\"]*)", true);
						Utils.log(TAG, "urlVideo [" + urlVideo + "]");
						if (Utils.isEmpty(urlVideo)) {
							mInfo.setError(UtilsError.ERROR_NOT_MEDIA);
						} else {
							// Check cancel
							if (get_cancel())
								return mInfo;

							// MIME
							String videoMime = UtilsMatcher.findRegex(htmlVideo,
							        "<\\s*source.*?type\\s*=\\s*['\"]([^'\"]*)", false);
							Utils.log(TAG, "videoMime [" + videoMime + "]");
							// The extension comes from the source MIME type. The URL extension
							// (default MP4) is used when there is no type attribute or the type
							// maps to nothing.
							String videoExt = "";
							if (!Utils.isEmpty(videoMime)) {
								videoExt = UtilsMime.getExtensionInMime(videoMime, "");
							}
							if (Utils.isEmpty(videoExt)) {
								videoExt = UtilsMime.getExtension(urlVideo, "MP4");
							}
							Utils.log(TAG, "videoExt [" + videoExt + "]");

							if (get_cancel())
								return mInfo;

							// Add link
							mInfo.setLinkDownload(urlVideo);

							// Image
							setImage(html,
							        "<\\s*meta.*?property\\s*=\\s*['\"]og:image['\"].*?content\\s*=\\s*['\"]([^'\"]*)");

							// name video
							setNameVideo(html);

							// These are set directly instead of through setMimeDir, because the
							// extension may come from the source type rather than the URL.
							mInfo.setMime(videoExt);
							mInfo.setDir(UtilsFolder.getFolderByExtension(videoExt));

							// Size
							setSize(urlVideo);
							// Update Error
							UtilsError.updateError(mInfo);
						}
					}
				}

			} else {
				// Any og:type without photo, audio or video in it is reported as not media.
				mInfo.setError(UtilsError.ERROR_NOT_MEDIA);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return mInfo;
	}

	@Override
	protected void onPostExecute(ItemLinks result) {
		try {
			// Only ERROR_NOT_MEDIA triggers the fallback, and other errors such as ERROR_URL go
			// straight to the listener. The download link is reset to the shown link, so
			// SyncSavedeo starts from the page URL instead of a partly resolved media URL.
			if (result.getError() == UtilsError.ERROR_NOT_MEDIA) {
				// SYNC Savedeo
				mInfo.setLinkDownload(mInfo.getLinkShow());
				new SyncSavedeo(mInfo, new SyncSavedeo.sync_savedeo_Listener() {
					@Override
					public void onComplete(ItemLinks info) {
						mListener.onComplete(info);
					}
				}).execute();
			} else {
				// Return
				mListener.onComplete(mInfo);
			}
		} catch (Exception e) {
			FirebaseCrash.logcat(Log.ERROR, TAG, "onPostExecute");
			FirebaseCrash.report(e);
			e.printStackTrace();
		}
	}

	@Override
	protected void onCancelled() {
		try {
			// Runs instead of onPostExecute after cancellation, so the listener still receives the
			// item, marked as stopped.
			mInfo.setError(UtilsError.ERROR_STOP_CHECK);
			mListener.onComplete(mInfo);
		} catch (Exception e) {
			FirebaseCrash.logcat(Log.ERROR, TAG, "onCancelled");
			FirebaseCrash.report(e);
			e.printStackTrace();
		}
	}

	private boolean get_cancel() {
		try {
			// Stops if the task was cancelled, if the item's check flag is off, or if the static
			// FrgntNew.bDestroy flag is set. Setting the error here lets each caller simply return
			// mInfo.
			if (isCancelled() || !mInfo.getCheck() || FrgntNew.bDestroy) {
				mInfo.setError(UtilsError.ERROR_STOP_CHECK);
				return true;
			}
		} catch (Exception e) {
			FirebaseCrash.logcat(Log.ERROR, TAG, "get_cancel");
			FirebaseCrash.report(e);
			e.printStackTrace();
		}
		return false;
	}

	private String get_html(String link) {
		// Tries the link directly first. On an empty page it trims the link, resolves its location
		// and fetches again, returning "" when no new location is obtained.
		String html = "";
		try {
			// Get HTML
			html = UtilsLink.getSourceHtml(link);
			if (Utils.isEmpty(html)) {
				// Prepara URL LOCATION
				link = UtilsMatcher.findRegex(link, "(.*" + UtilsTumblr.getId(link) + ")", true);
				if (Utils.isEmpty(link))
					link = mInfo.getLinkDownload();
				link = UtilsLink.getLocation(link);
				if (Utils.isEmpty(link)) {
					return "";
				} else if (link.equals(mInfo.getLinkDownload())) {
					return "";
				}
				if (link.contains("#")) {
					link = link.substring(0, link.indexOf("#"));
				}
				// Get LINK to Encode
				link = URLEncoder.encode(link, "UTF-8");
				link = UtilsMatcher.replaceAll(link, "%3A", ":", true);
				link = UtilsMatcher.replaceAll(link, "%2F", "/", true);
				html = UtilsLink.getSourceHtml(link);
			}
		} catch (Exception e) {
			e.printStackTrace();
			html = "";
		}
		return html;

	}

	/**
	 * Joins the non-empty values of track, artist and album in that order with underscores. For
	 * example, track Song with album LP and no artist gives Song_LP, and all three missing gives
	 * "". These patterns stop only at a double quote.
	 */
	private String get_track(String html) {
		String sTitle = "";
		try {

			StringBuilder sp = new StringBuilder();
			String track = UtilsMatcher.findRegex(html, "data-track\\s*=\\s*['\"]([^\"]*)", false);
			String artist = UtilsMatcher.findRegex(html, "data-artist\\s*=\\s*['\"]([^\"]*)", false);
			String album = UtilsMatcher.findRegex(html, "data-album\\s*=\\s*['\"]([^\"]*)", false);

			// Add track
			if (!Utils.isEmpty(track))
				sp.append(track);

			// Add artist
			if (!Utils.isEmpty(artist)) {
				if (!Utils.isEmpty(sp.toString()))
					sp.append("_");
				sp.append(artist);
			}

			// Add Album
			if (!Utils.isEmpty(album)) {
				if (!Utils.isEmpty(sp.toString()))
					sp.append("_");
				sp.append(album);
			}

			sTitle = sp.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sTitle;
	}

	/**
	 * Falls back from og:title to og:description, and returns "" when neither matches or parsing
	 * throws.
	 */
	private String get_title(String html) {
		String sTitle = "";
		try {

			sTitle = UtilsMatcher.findRegex(html,
			        "<\\s*meta.*?property\\s*=\\s*['\"]og:title['\"].*?content\\s*=\\s*['\"]([^'\"]*)", false);
			if (Utils.isEmpty(sTitle)) {
				sTitle = UtilsMatcher.findRegex(html,
				        "<\\s*meta.*?property\\s*=\\s*['\"]og:description['\"].*?content\\s*=\\s*['\"]([^'\"]*)", false);
			}
			Utils.log(TAG, "name [" + sTitle + "]");
		} catch (Exception e) {
			e.printStackTrace();
			sTitle = "";
		}
		return sTitle;
	}

	/**
	 * Derives the extension from the link's URL with the given default, then picks the folder from
	 * that extension.
	 */
	private boolean setMimeDir(String Link, String Default) {
		try {
			String sMime = UtilsMime.getExtension(Link, Default);
			mInfo.setMime(sMime);
			mInfo.setDir(UtilsFolder.getFolderByExtension(sMime));
			return true;
		} catch (Exception e) {
			FirebaseCrash.logcat(Log.ERROR, TAG, "setMimeDir");
			FirebaseCrash.report(e);
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Queries the size only when settings allow it. A non-positive size leaves the item's size
	 * untouched and returns -1, the same result as disabled or failed lookups.
	 */
	private int setSize(String Link) {
		try {
			if (UtilsSettings.checkShowSize()) {
				int iSize = UtilsLink.getSize(Link);
				if (iSize > 0) {
					mInfo.setSize(iSize);
					return iSize;
				}
			}
		} catch (Exception e) {
			FirebaseCrash.logcat(Log.ERROR, TAG, "setSize");
			FirebaseCrash.report(e);
			e.printStackTrace();
		}
		return -1;
	}

	private boolean setImage(String html, String Regex) {
		try {
			String link = UtilsMatcher.findRegex(html, Regex, true);
			Utils.log(TAG, "img [" + link + "]");
			// URLs of 10 characters or fewer are ignored, keeping any image already set.
			if (link.length() > 10) {
				mInfo.setUrlImage(link);
				// Image thumbnail
				mInfo.setUrlThumbnail(link);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns "" when nothing matches or the lookup throws, so callers can test length directly.
	 */
	private String getStreamData(String html, String Regex) {
		try {
			String data = UtilsMatcher.findRegex(html, Regex, true);
			if (!Utils.isEmpty(data))
				return data;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Prefers the track, artist and album from the player page, and falls back to the post page's
	 * og title or description.
	 */
	private boolean setNameAudio(String htmlAudio, String htmlPage) {
		try {
			String sTitle = get_track(htmlAudio);
			Utils.log(TAG, "Name Audio [" + sTitle + "]");
			if (!Utils.isEmpty(sTitle)) {
				mInfo.setName(sTitle);
				return true;
			} else {
				return setNameVideo(htmlPage);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private boolean setNameVideo(String html) {
		try {
			String sTitle = get_title(html);
			Utils.log(TAG, "Name Video [" + sTitle + "]");
			// When no title is found the item's existing name is left as it was.
			if (!Utils.isEmpty(sTitle)) {
				mInfo.setName(sTitle);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
