/*
 * Displays the torrent the application holds as selected. onCreateView starts InfoLoadTask, whose
 * result fills the text views through setTorrentInfoFields; that method enables the options menu
 * and may start ImageDownloadTask. Each image the task downloads is written as a full JPEG and a
 * thumbnail, and both names are handed back through publishProgress so that setThumbnail can add a
 * clickable view. The menu either runs DownloadTorrentTask, opens the magnet link or shares the
 * torrent page. The three tasks reach the fragment only through weak references, and onDestroy
 * cancels them before clearing the files directory.
 */
package ml.usefulappx.tspro;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.util.ArrayList;

import ml.usefulappx.tspro.search.ItemResult;
import ml.usefulappx.tspro.search.Torrent;
import ml.usefulappx.tspro.utils.CustomOkHttpClient;
import ml.usefulappx.tspro.utils.DialogUtils;
import ml.usefulappx.tspro.utils.EmailUtils;
import ml.usefulappx.tspro.utils.Logger;

/**
 * Shows one selected torrent, loads its details and images in background tasks, and keeps
 * downloaded images as files in the app files directory until teardown in onDestroy().
 */
public class TorrentInfoFragment extends Fragment implements View.OnClickListener {

	private final static String TAG = TorrentInfoFragment.class.getSimpleName();
	private Torrent torrent;
	private ScrollView scrollView;
	private View progressBar, imagesProgressBar, downloadProgressBar;
	private LinearLayout infoLayout, imagesLayout;
	private TextView nameView, seedersView, leechersView, uploaderView,
			sizeView, categoryView, dateView, descriptionView, exceptionView;
	private AdView adView;
	private View rootView;
	/**
	 * The task fields exist so that onDestroy can cancel whatever is still running; each one holds
	 * only the most recently started task of its kind.
	 */
	private InfoLoadTask infoTask;
	private ImageDownloadTask imageTask;
	private DownloadTorrentTask downloadTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.debug(TAG, "onCreateView()");
		getActivity().setTitle(R.string.title_info);
		// The torrent is read from the application object, so this fragment shows whatever was
		// selected before it was created.
		torrent = ((ThisApplication) getActivity().getApplication()).getSelectedTorrent();
		rootView = inflater.inflate(R.layout.fragment_torrent_info, container, false);

		findViews();

		infoTask = new InfoLoadTask(this);
		// THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queueing
		// behind them on the default serial executor.
		infoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, torrent);

		adView = (AdView) rootView.findViewById(R.id.adView);
		// findViewById returns null when the inflated layout has no adView, so an ad request is
		// made only when that layout includes one.
		if (adView != null) {
			Logger.debug(TAG, "onCreateView(): Using adView");
			AdRequest adRequest = new AdRequest.Builder()
					.build();
			adView.loadAd(adRequest);
		}
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		Logger.debug(TAG, "onCreateOptionsMenu()");
		super.onCreateOptionsMenu(menu, menuInflater);
		// The menu resource depends on which links exist: with both info and magnet the full menu
		// is inflated, with only one of them a reduced menu is used, and with neither nothing is
		// inflated here.
		if (torrent.hasInfo() && torrent.hasMagnet()) {
			// download .torrent and magnet links
			menuInflater.inflate(R.menu.menu_info, menu);
		} else if (torrent.hasInfo()) {
			// download only .torrent links
			menuInflater.inflate(R.menu.menu_info_only_torr_dl, menu);
		} else if (torrent.hasMagnet()) {
			// download only magnet links
			menuInflater.inflate(R.menu.menu_info_only_magnet_dl, menu);
		}
		// findItem returns null when the inflated menu lacks this item, so the icon is set only
		// for menus that contain it.
		MenuItem downloadItem = menu.findItem(R.id.action_download);
		if (downloadItem != null) {
			downloadItem.setIcon(
					new IconicsDrawable(getActivity())
							.icon(CommunityMaterial.Icon.cmd_download)
							.colorRes(R.color.white)
							.sizeDp(24)
			);
		}
		MenuItem magnetItem = menu.findItem(R.id.action_magnet);
		if (magnetItem != null) {
			magnetItem.setIcon(
					new IconicsDrawable(getActivity())
							.icon(CommunityMaterial.Icon.cmd_magnet)
							.colorRes(R.color.white)
							.sizeDp(24)
			);
		}
		menu.findItem(R.id.action_share)
				.setIcon(
						new IconicsDrawable(getActivity())
								.icon(CommunityMaterial.Icon.cmd_share_variant)
								.colorRes(R.color.white)
								.sizeDp(24)
				);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_settings:
				Logger.debug(TAG, "onOptionsItemSelected(): action_settings");
				startActivity(new Intent(getActivity(), PrefsActivity.class));
				break;
			case R.id.action_download:
				Logger.debug(TAG, "onOptionsItemSelected(): action_download");
				// A new task is created on every tap; the field keeps only the newest one for
				// onDestroy to cancel.
				downloadTask = new DownloadTorrentTask(this);
				downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, torrent);
				break;
			case R.id.action_magnet:
				Logger.debug(TAG, "onOptionsItemSelected(): action_magnet");
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(torrent.getMagnet()));
				// startActivity is called only when at least one app resolves the magnet URI;
				// otherwise a dialog offers to install a BitTorrent client.
				if (getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
					Logger.debug(TAG, "onOptionsItemSelected(): start BitTorrent app");
					startActivity(intent);
				} else {
					Logger.debug(TAG, "onOptionsItemSelected(): Dialogs.InstallBittorrentApp shown");
					DialogUtils.showInstallBittorrentDialog(getActivity());
				}
				break;
			case R.id.action_share:
				Logger.debug(TAG, "onOptionsItemSelected(): action_share");
				String url = torrent.getSite().getTorrentUrl(torrent);
				// Both the page URL and the torrent name pass through normalizeUrl before they are
				// used as the share text and subject.
				String shareText = CustomOkHttpClient.getInstance().normalizeUrl(url);
				String shareSubject = CustomOkHttpClient.getInstance().normalizeUrl(torrent.getName());
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(Intent.createChooser(shareIntent, getString(R.string.title_share)));
				break;
			default:
				break;
		}
		// Every case breaks out of the switch, so the superclass result is returned for handled
		// and unhandled items alike.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.debug(TAG, "onDestroy()");
		getActivity().setTitle(R.string.app_name);

		// Cancelling makes the tasks skip further downloads and view updates, because they check
		// isCancelled, and a cancelled task gets no onPostExecute.
		if (infoTask != null) {
			Logger.debug(TAG, "onDestroy(): infoTask != null");
			infoTask.cancel(true);
			infoTask = null;
		}

		if (imageTask != null) {
			Logger.debug(TAG, "onDestroy(): imageTask != null");
			imageTask.cancel(true);
			imageTask = null;
		}

		if (downloadTask != null) {
			downloadTask.cancel(true);
			downloadTask = null;
		}

		// File deletion runs after all three tasks are cancelled, which removes the stored images
		// once nothing will show them.
		deleteOldFiles();
	}

	/**
	 * Reads the image preference: "2" means never, "1" means only while connected to Wi-Fi, and
	 * any other value, including the empty default when the preference is unset, means always.
	 */
	public boolean shouldDownloadImages() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String pref = prefs.getString(
				getString(R.string.pref_images_download_key), "");
		boolean result = false;
		if (pref.equals("2")) {
			// never load images
			result = false;
		} else if (pref.equals("1")) {
			// load images only on Wi-Fi networks
			WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wifiManager.isWifiEnabled()) {
				WifiInfo info = wifiManager.getConnectionInfo();
				// getNetworkId returns -1 when the device is not associated with a network, so an
				// enabled but unconnected Wi-Fi radio still yields false.
				if (info != null && info.getNetworkId() != -1) {
					result = true;
				} else {
					result = false;
				}
			} else {
				result = false;
			}
		} else {
			// always load images
			result = true;
		}
		Logger.debug(TAG, "shouldDownloadImages(): " + result);
		return result;
	}

	private void findViews() {
		progressBar = rootView.findViewById(R.id.progress_bar);
		downloadProgressBar = rootView.findViewById(R.id.progress_bar_dl);
		imagesProgressBar = rootView.findViewById(R.id.progress_bar_imgs);
		infoLayout = (LinearLayout) rootView.findViewById(R.id.llInfo);
		nameView = (TextView) rootView.findViewById(R.id.tvName);
		seedersView = (TextView) rootView.findViewById(R.id.tvSeeders);
		leechersView = (TextView) rootView.findViewById(R.id.tvLeechers);
		uploaderView = (TextView) rootView.findViewById(R.id.tvUploader);
		sizeView = (TextView) rootView.findViewById(R.id.tvSize);
		categoryView = (TextView) rootView.findViewById(R.id.tvCategory);
		dateView = (TextView) rootView.findViewById(R.id.tvDate);
		descriptionView = (TextView) rootView.findViewById(R.id.tvDescription);
		imagesLayout = (LinearLayout) rootView.findViewById(R.id.llInfoImages);
		exceptionView = (TextView) rootView.findViewById(R.id.tvException);
		scrollView = (ScrollView) rootView.findViewById(R.id.svScroller);
	}

	/**
	 * Used when the info load fails with UnknownHostException; the generic exception view is shown
	 * with the no-network text.
	 */
	public void showNoNetworkError() {
		exceptionView.setText(R.string.msg_no_net_exception);
		showExceptionView();
	}

	/**
	 * Replaces both the scrolling content and the loading spinner with the exception text.
	 */
	private void showExceptionView() {
		scrollView.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		exceptionView.setVisibility(View.VISIBLE);
	}

	public Torrent getTorrent() {
		return torrent;
	}

	public void setDownloadProgressVisibility(int visibility) {
		downloadProgressBar.setVisibility(visibility);
	}

	public void setImagesProgressVisibility(int visibility) {
		imagesProgressBar.setVisibility(visibility);
	}

	public void setProgressBarVisibility(int visibility) {
		progressBar.setVisibility(visibility);
	}

	/**
	 * Any views that might not be visible should be set to GONE
	 * when layout inflated and set to VISIBLE here
	 */
	public void setTorrentInfoFields(Torrent torrent) {

		Logger.debug(TAG, "setTorrentInfoFields()");

		// enable the options menu
		setHasOptionsMenu(true);

		// Marking the torrent verified means any later InfoLoadTask given this same object returns
		// it directly without calling loadTorrentInfo.
		torrent.setVerified(true);

		nameView.setText(torrent.getName());
		seedersView.setText(torrent.getSeeders());
		leechersView.setText(torrent.getLeechers());
		uploaderView.setText(torrent.getUploader());
		sizeView.setText(torrent.getSize());
		categoryView.setText(torrent.getCategory().toString());
		dateView.setText(torrent.getDate());
		String description = torrent.getDescription();
		// A null or empty description is replaced by the no-description string before it is
		// formatted.
		if (description == null || description.equals("")) {
			description = getResources().getString(R.string.no_description);
		}
		descriptionView.setText(formatDescription(description));

		progressBar.setVisibility(View.GONE);
		infoLayout.setVisibility(View.VISIBLE);

		// load images
		if ((torrent.getFiles().size() > 0) && !infoTask.isCancelled() && shouldDownloadImages()) {
			imageTask = new ImageDownloadTask(this);
			imageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, torrent.getFiles());
		}
	}

	/**
	 * Creates an ImageView to add to imagesLayout
	 *
	 * @param thumbName thumbnail image file name on storage
	 * @param imageName full image file name on storage
	 */
	public void setThumbnail(String thumbName, String imageName) {
		Logger.debug(TAG, "setThumbnail()");

		// The view is inflated without a parent, so layout parameters from the root of info_image
		// are not applied before addView.
		ImageView img = (ImageView) getActivity().getLayoutInflater().inflate(R.layout.info_image, null);
		img.setImageBitmap(getImage(thumbName));
		// The tag holds the full-size image name, and onClick reads it back to open that file
		// rather than the thumbnail.
		img.setTag(imageName);
		img.setOnClickListener(this);

		imagesLayout.addView(img);
	}

	/**
	 * Loads an image bitmap from storage
	 *
	 * @param filename image file name on storage
	 * @return image bitmap
	 */
	private Bitmap getImage(String filename) {
		Logger.debug(TAG, "getImage()");
		// The name is resolved inside the app files directory, which is where ImageDownloadTask
		// writes. BitmapFactory.decodeFile returns null for a missing or undecodable file.
		File file = new File(getContext().getFilesDir(), filename);
		return BitmapFactory.decodeFile(file.getPath());
	}

	/**
	 * Deletes all images from storage
	 */
	private void deleteOldFiles() {
		Logger.debug(TAG, "deleteOldFiles()");
		final File dir = getActivity().getFilesDir();
		final File[] children = dir.listFiles();
		// Deletes every entry directly inside the files directory, not only the img_ and timg_
		// images.
		for (File child : children) {
			child.delete();
		}
	}

	/**
	 * Opens a full-size image in a viewer app pointed to by the View's tag
	 *
	 * @param v View that was clicked
	 */
	@Override
	public void onClick(View v) {
		// Only image views carry a filename tag, so clicks from any other view are ignored.
		if (!(v instanceof ImageView)) {
			return;
		}
		String filename = (String) v.getTag();
		Logger.debug(TAG, "ImageView.onClick(): " + filename);
		File file = new File(getActivity().getFilesDir(), filename);

		// open full-size image in viewer
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The authority, the package name plus ".provider", must match a FileProvider declared by
		// the app for getUriForFile to map this file.
		Uri uri = FileProvider.getUriForFile(getActivity(),
				getActivity().getApplicationContext().getPackageName() + ".provider", file);
		intent.setDataAndType(uri, "image/*");
		// The read grant lets the external viewer open the content URI without any storage
		// permission of its own.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			startActivity(intent);
		}
		// no file viewer installed
		catch (ActivityNotFoundException e) {
			DialogUtils.showInstallGalleryDialog(getActivity());
		}
	}

	/**
	 * Converts torrent description from HTML to formatted plain text
	 *
	 * @param desc torrent description (contains HTML tags)
	 * @return formatted plain text result
	 */
	private CharSequence formatDescription(String desc) {
		// Whitespace is trimmed by moving indexes over the Spanned rather than converting it to a
		// String, so the formatting spans are kept. For example, "\n\nText\n" has length 7: start
		// becomes 2 and length becomes 6, giving "Text". An all-whitespace result yields an empty
		// sequence.
		Spanned result = EmailUtils.fromHtml(desc);

		int length = result.length();
		// Trim leading whitespace
		int start = 0;
		while (start < length && Character.isWhitespace(result.charAt(start))) {
			start++;
		}
		// Trim trailing whitespace
		while (length > start && Character.isWhitespace(result.charAt(length - 1))) {
			length--;
		}

		// Return the result
		return result.subSequence(start, length);
	}

	/**
	 * AsyncTask for loading torrent info
	 */
	private static class InfoLoadTask extends AsyncTask<Torrent, Void, ItemResult> {

		private final String tag = InfoLoadTask.class.getSimpleName();
		/**
		 * Holding the fragment weakly keeps the running task from keeping a destroyed fragment
		 * reachable.
		 */
		private WeakReference<TorrentInfoFragment> fragmentRef;

		public InfoLoadTask(TorrentInfoFragment fragment) {
			fragmentRef = new WeakReference<TorrentInfoFragment>(fragment);
		}

		@Override
		protected void onPreExecute() {
			Logger.debug(tag, "onPreExecute()");
			super.onPreExecute();
			// onPreExecute runs on the UI thread before doInBackground, so the spinner is visible
			// during the whole load.
			fragmentRef.get().setProgressBarVisibility(View.VISIBLE);
		}

		@Override
		protected ItemResult doInBackground(Torrent... torrent) {
			Logger.debug(tag, "doInBackground()");
			// All information already loaded
			if (torrent[0].isVerified()) {
				return new ItemResult(torrent[0]);
			} else {
				// The site of the fragment's own torrent loads the details; onCreateView passes
				// that same torrent as the argument.
				return fragmentRef.get().getTorrent().getSite().loadTorrentInfo(torrent[0]);
			}
		}

		@Override
		protected void onPostExecute(ItemResult result) {
			Logger.debug(tag, "onPostExecute()");
			super.onPostExecute(result);
			// An error takes precedence over any item. UnknownHostException gets the no-network
			// message, and any other error shows the exception view with whatever text it already
			// has.
			if (result.getError() != null) {
				Logger.debug(tag, "onPostExecute(): " + Exception.class.getSimpleName() + " occurred");
				if (result.getError() instanceof UnknownHostException) {
					// device is not connected to the Internet
					fragmentRef.get().showNoNetworkError();
				} else {
					fragmentRef.get().showExceptionView();
				}
			} else {
				fragmentRef.get().setTorrentInfoFields(result.getItem());
			}
		}
	}

	/**
	 * AsyncTask for loading images
	 */
	private static class ImageDownloadTask extends AsyncTask<ArrayList<String>, String, Void> {

		private final String tag = ImageDownloadTask.class.getSimpleName();
		private WeakReference<TorrentInfoFragment> fragmentRef;

		public ImageDownloadTask(TorrentInfoFragment fragment) {
			fragmentRef = new WeakReference<TorrentInfoFragment>(fragment);
		}

		@Override
		protected void onPreExecute() {
			Logger.debug(tag, "onPreExecute()");
			super.onPreExecute();
			fragmentRef.get().setImagesProgressVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(ArrayList<String>... files) {

			Logger.debug(tag, "doInBackground()");

			OutputStream outputStream = null;
			Bitmap bitmap;
			Bitmap thumbnail;

			// Only the first list passed to execute is processed.
			ArrayList<String> images = files[0];

			for (int i = 0; i < images.size(); i++) {
				String imgUrl = images.get(i);

				// Cancellation is checked before each image, so cancelling stops further downloads
				// but lets the current download finish.
				if (isCancelled()) {
					break;
				}

				try {
					bitmap = CustomOkHttpClient.getInstance().downloadImage(imgUrl);
					if (bitmap != null) {

						// store full bitmap
						String filename = "img_NUM.jpg".replace("NUM", String.valueOf(i));
						File imageFile = new File(fragmentRef.get().getActivity().getFilesDir(), filename);
						outputStream = new FileOutputStream(imageFile);
						// The full image must be written before createThumbnail runs, because that
						// method may recycle the bitmap passed to it.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
						outputStream.close();

						// store thumbnail
						thumbnail = createThumbnail(bitmap);
						String thumbName = "t" + filename;
						imageFile = new File(fragmentRef.get().getActivity().getFilesDir(), thumbName);
						outputStream = new FileOutputStream(imageFile);
						thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);

						// publishProgress hands both names to onProgressUpdate on the UI thread
						// while the loop carries on with the next URL.
						publishProgress(thumbName, filename);
					}
				} catch (IOException e) {
					Logger.error(tag, e.getMessage());
					Logger.recordException(e);
				} catch (Exception e) {
					Logger.error(tag, e.getMessage());
					Logger.recordException(e);
				} finally {
					// This closes the last stream opened, including the thumbnail stream that the
					// try block leaves open.
					if (outputStream != null) {
						try {
							outputStream.close();
						} catch (IOException e) {
							Logger.error(tag, e.getMessage());
							Logger.recordException(e);
						}
					}
				}
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(String... ids) {
			Logger.debug(tag, "onProgressUpdate()");
			super.onProgressUpdate(ids);
			// Progress that arrives after cancellation is dropped instead of adding views to a
			// destroyed fragment.
			if (!isCancelled()) {
				fragmentRef.get().setThumbnail(ids[0], ids[1]);
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			Logger.debug(tag, "onPostExecute()");
			super.onPostExecute(result);
			// Runs once after all URLs are processed, hiding the image spinner.
			fragmentRef.get().setImagesProgressVisibility(View.GONE);
		}

		private Bitmap createThumbnail(Bitmap image) {
			Logger.debug(tag, "createThumbnail()");
			Bitmap resized = null;
			// The bound is 60% of the screen width, and the shorter side is scaled to it while the
			// aspect ratio is kept. With a screen width of 1000, maxSize is 600: a 2000x1000 image
			// (ratio 2.0) becomes 1200x600, and an 800x1600 image (ratio 0.5) becomes 600x1200.
			int maxSize = (int) (ThisApplication.getScreenWidth() * 0.6);
			float aspectRatio = (float) image.getWidth() / (float) image.getHeight();
			if (aspectRatio >= 1) {
				if (image.getHeight() > maxSize) {
					resized = ThumbnailUtils.extractThumbnail(image, (int) (maxSize * aspectRatio), maxSize);
					// The source is recycled once the thumbnail exists, so the caller must not
					// draw or compress the original afterwards.
					image.recycle();
					return resized;
				}
			} else {
				if (image.getWidth() > maxSize) {
					resized = ThumbnailUtils.extractThumbnail(image, maxSize, (int) (maxSize / aspectRatio));
					image.recycle();
					return resized;
				}
			}
			// An image whose shorter side is already within maxSize is returned unchanged and is
			// not recycled.
			return image;
		}
	}

	/**
	 * AsyncTask for downloading a .torrent file
	 */
	private static class DownloadTorrentTask extends AsyncTask<Torrent, Void, Void> {

		private final String tag = DownloadTorrentTask.class.getSimpleName();
		private final String mimeType = "application/x-bittorrent";
		/**
		 * This flag stays true unless no app resolves the .torrent intent; an IOException leaves
		 * it true, so no install dialog appears in that case.
		 */
		private boolean success = true;
		private WeakReference<TorrentInfoFragment> fragmentRef;

		public DownloadTorrentTask(TorrentInfoFragment fragment) {
			fragmentRef = new WeakReference<TorrentInfoFragment>(fragment);
		}

		@Override
		protected void onPreExecute() {
			Logger.debug(tag, "onPreExecute()");
			super.onPreExecute();
			fragmentRef.get().setDownloadProgressVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Torrent... torrent) {
			Logger.debug(tag, "doInBackground()");

			try {
				// The .torrent file is downloaded from the torrent's info link into storage chosen
				// by CustomOkHttpClient, and it is then exposed to other apps through the
				// FileProvider URI.
				final File file = CustomOkHttpClient.getInstance().downloadTorrentFile(fragmentRef.get().getContext(), torrent[0].getInfo());

				Uri uri = FileProvider.getUriForFile(fragmentRef.get().getActivity(),
						fragmentRef.get().getActivity().getApplicationContext().getPackageName() + ".provider", file);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri, mimeType);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				PackageManager packageManager = fragmentRef.get().getContext().getPackageManager();
				// The viewer is launched from doInBackground through the fragment's context, and
				// only when some app handles the BitTorrent MIME type.
				if (packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
					Logger.debug(tag, "doInBackground(): start BitTorrent app");
					fragmentRef.get().getContext().startActivity(intent);
				} else {
					Logger.debug(tag, "doInBackground(): no BitTorrent app installed");
					success = false;
				}
			} catch (IOException e) {
				Logger.error(tag, e.getMessage());
				Logger.recordException(e);
			} catch (Exception e) {
				Logger.error(tag, e.getMessage());
				Logger.recordException(e);
				// Exceptions other than IOException are rethrown after logging, so they propagate
				// out of the background task instead of being swallowed.
				throw e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Logger.debug(tag, "onPostExecute()");
			super.onPostExecute(result);
			fragmentRef.get().setDownloadProgressVisibility(View.GONE);
			// The install prompt appears only when the download succeeded but no app could open
			// the file.
			if (!success) {
				// show prompt to install a BitTorrent app
				Logger.debug(tag, "onPostExecute(): Dialogs.InstallBittorrentApp shown");
				DialogUtils.showInstallBittorrentDialog(fragmentRef.get().getActivity());
			}
		}

	}

	/**
	 * These lifecycle overrides only log each callback after calling the superclass.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Logger.debug(TAG, "onDestroyView Called");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Logger.debug(TAG, "onDetach Called");
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.debug(TAG, "onResume Called");
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.debug(TAG, "onPause Called");
	}

	@Override
	public void onStart() {
		super.onStart();
		Logger.debug(TAG, "onStart Called");
	}

	@Override
	public void onStop() {
		super.onStop();
		Logger.debug(TAG, "onStop Called");
	}

}
