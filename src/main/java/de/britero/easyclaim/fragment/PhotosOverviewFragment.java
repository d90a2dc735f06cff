/*
 * Lets the user take up to three claim photos and browse a series of spin photos by swiping. Slots
 * 2 and 3 always launch an image-capture intent, and slot 1 launches either that intent or the
 * in-app PhotoActivity. onActivityResult then rebuilds that slot's thumbnail file and preview.
 * Spin frames are loaded from the ClaimManager on resume, or when a NewSpinPhotoAvailableEvent
 * arrives while the fragment is started. A touch listener turns horizontal drags into frame steps
 * through move and fades a full-screen preview in and out. Submit reaches the host only when not
 * read-only and when a locale-dependent photo check passes.
 */
package de.britero.easyclaim.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import de.britero.easyclaim.App;
import de.britero.easyclaim.BitmapUtils;
import de.britero.easyclaim.ClaimManager;
import de.britero.easyclaim.EasyClaimConstants;
import de.britero.easyclaim.Events;
import de.britero.easyclaim.R;
import de.britero.easyclaim.activity.PhotoActivity;
import de.greenrobot.MyLog;
import de.greenrobot.event.EventBus;
import de.greenrobot.event.util.ThrowableFailureEvent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class PhotosOverviewFragment extends Fragment implements View.OnClickListener {

	private PhotosOverviewFragmentListener listener;
	private View submitButton;
	private ClaimManager claimManager;
	/**
	 * Previews for slots 1 to 3 sit at positions 0 to 2, while the ClaimManager photo and
	 * thumbnail files use the 1-based slot number.
	 */
	private ImageView[] photoPreviews = new ImageView[3];
	private ImageView photoSpinPreview;
	private ImageView fullSpinPreview;
	/**
	 * Index into shots of the frame on screen; only showShot changes it.
	 */
	private int currentPhoto = 0;
	/**
	 * Starts as an empty list, so move does nothing before the first load.
	 */
	private List<byte[]> shots = Collections.emptyList();
	public static final String ARG_READONLY = "read-only";
	/**
	 * When true, onClick ignores every click, not just submit. It is saved in onSaveInstanceState,
	 * and on recreation the saved value is preferred over the argument.
	 */
	private boolean readOnly;
	private View photoSpinPreviewFrame;
	private View swipeMe;

	public interface PhotosOverviewFragmentListener {
		void onSubmit(PhotosOverviewFragment fragment);
		void onSpinPhotoClicked(PhotosOverviewFragment fragment);

	}

	/**
	 * Hides the full-screen view once its fade-out ends, so the touch listener's GONE check treats
	 * the preview as closed.
	 */
	private final AnimatorListenerAdapter animatorListener = new AnimatorListenerAdapter() {
		@Override
		public void onAnimationEnd(Animator animation) {
			fullSpinPreview.setVisibility(View.GONE);
		}
	};

	public PhotosOverviewFragment() {
		// Required empty public constructor
	}

	public static PhotosOverviewFragment newInstance(boolean readOnly) {
		PhotosOverviewFragment fragment = new PhotosOverviewFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARG_READONLY, readOnly);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_photos_overview, container, false);
		submitButton = root.findViewById(R.id.button_submit);
		submitButton.setOnClickListener(this);
		boolean readOnly;
		// Saved state wins over the argument because setButtonReadOnly may have changed the flag
		// after creation, for example when a failure event re-enabled submit.
		if (savedInstanceState != null) {
			readOnly = savedInstanceState.getBoolean(ARG_READONLY, false);
		} else {
			readOnly = getArguments().getBoolean(ARG_READONLY, false);
		}
		// This must run after submitButton is found, because setButtonReadOnly touches the button.
		setButtonReadOnly(readOnly);

		photoSpinPreview = (ImageView) root.findViewById(R.id.imageView_photoSpinPreview);
		fullSpinPreview = (ImageView) root.findViewById(R.id.imageView_fullSpinPreview);
		photoPreviews[0] = (ImageView) root.findViewById(R.id.imageView_photoPreview1);
		photoPreviews[1] = (ImageView) root.findViewById(R.id.imageView_photoPreview2);
		photoPreviews[2] = (ImageView) root.findViewById(R.id.imageView_photoPreview3);
		swipeMe = root.findViewById(R.id.imageView_swipeme);

		root.findViewById(R.id.imageView_photoPreview1_frame).setOnClickListener(this);
		root.findViewById(R.id.imageView_photoPreview2_frame).setOnClickListener(this);
		root.findViewById(R.id.imageView_photoPreview3_frame).setOnClickListener(this);
		claimManager = App.get().getClaimManager();
		// Only slots whose thumbnail file decodes get an image; the others keep the layout's
		// default.
		if (claimManager.isClaimDirAvailable()) {
			for (int i = 0; i < photoPreviews.length; i++) {
				Bitmap thumb = loadThumbnailOrNull(i + 1);
				if (thumb != null) {
					photoPreviews[i].setImageBitmap(thumb);
				}
			}
		}

		// One listener instance serves both the small frame and the full-screen view, so they
		// share the same delta and stopping state.
		SpinPhotoSwipeTouchListener swipeListener = new SpinPhotoSwipeTouchListener();
		photoSpinPreviewFrame = root.findViewById(R.id.imageView_photoSpinPreview_frame);
		photoSpinPreviewFrame.setOnTouchListener(swipeListener);
		fullSpinPreview.setOnTouchListener(swipeListener);
		
		// set input method not visible
		final InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		// Hides any soft keyboard still showing for this window when the view is created.
		imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
		
		return root;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(ARG_READONLY, readOnly);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Events posted while the fragment is stopped are not delivered here; onResume reloads the
		// spin frames instead.
		EventBus.getDefault().register(this);
	}
	
	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}
	
	public void onEventMainThread(Events.NewSpinPhotoAvailableEvent e) {
		updateSpinPhotoPreview();
	}

	/**
	 * Any failure event on the bus unlocks the fragment again. Because onClick checks the same
	 * flag, this re-enables the photo slots as well as submit.
	 */
	public void onEventMainThread(ThrowableFailureEvent e) {
		setButtonReadOnly(false);
	}

	/**
	 * A locked button is disabled and dimmed to 65% opacity. The same call sets the field that
	 * onClick checks.
	 */
	public void setButtonReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
		submitButton.setEnabled(!readOnly);
		submitButton.setAlpha(readOnly ? 0.65f : 1.0f);
	}

	/**
	 * Returns null when the thumbnail file is missing, so a slot without a photo keeps its
	 * placeholder.
	 */
	private Bitmap loadThumbnailOrNull(int index) {
		Bitmap bitmap = null;
		try {
			File photoThumbFile = claimManager.getPhotoThumbFile(index);
			bitmap = BitmapUtils.decodeBitmapFile(photoThumbFile.getAbsolutePath(), null);
		} catch (FileNotFoundException e) {
			;
		}
		return bitmap;
	}

	// move photos by delta, positive is right, negative left,
	// returns remaining delta
	public float move(float delta) {
		// Steps one frame for each full 0.08 of view width dragged and returns the leftover below
		// one frame, keeping its sign, so the caller can add it to the next drag. Dragging right
		// (positive) moves to earlier frames. Example with 5 shots and currentPhoto 0: a delta of
		// 0.17 gives change 2 and a leftover of 0.01. The sign flip makes change -2, so newShot is
		// 3 and the method returns 0.01. A delta of 0.08 or less steps nothing and is returned
		// unchanged.
		float result = delta;
		// With no frames, the leftover is dropped and 0 is returned, so the caller's running sum
		// does not grow.
		if (shots == null || shots.size() == 0) {
			result = 0;
		} else {
			final float oneFrameDistance = 0.08f;
			int sign = (int) Math.signum(delta);
			delta = Math.abs(delta);
			if (delta > oneFrameDistance) {
				int change = (int) (delta / oneFrameDistance);
				delta -= change * oneFrameDistance;
				change = -sign * change;
				// Adding shots.size() after the first modulo keeps the index non-negative for a
				// backward step of any length.
				int newShot = ((currentPhoto + change) % shots.size() + shots.size())
						% shots.size();
				showShot(newShot);
				delta *= sign;
				result = delta;
			}
		}
		return result;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (PhotosOverviewFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onClick(View v) {
		// While read-only, every click on the slots, the spin frame and submit is ignored.
		if (!readOnly) {
			switch (v.getId()) {
				case R.id.imageView_photoPreview1_frame:
					// Only the first slot may use the in-app document camera, under the same
					// request code that makePhotoWithIntent(1) would give.
					if (getResources().getBoolean(R.bool.launchVehicleDocumentCamera)) {
						File photoFile = claimManager.getPhotoFile(1);
						Intent intent = PhotoActivity.newIntent(getActivity(), photoFile);
						startActivityForResult(intent, EasyClaimConstants.CAPTURE_IMAGE_1_ACTIVITY_REQUEST_CODE);
					} else {
						makePhotoWithIntent(1);	
					}
					break;
				case R.id.imageView_photoPreview2_frame:
					makePhotoWithIntent(2);
					break;
				case R.id.imageView_photoPreview3_frame:
					makePhotoWithIntent(3);
					break;
				// This case is reached only through the touch listener's tap handling, since the
				// frame has a touch listener but no click listener.
				case R.id.imageView_photoSpinPreview_frame:
					listener.onSpinPhotoClicked(this);
					break;
				case R.id.button_submit:
					if (isEnoughPhotos()) {
						listener.onSubmit(this);
					} else {
						int messageRes;
						// The German locale picks a message by what is absent, and other locales
						// get one message. Example: German with only photo 2 fails isEnoughPhotos
						// because slot 1 is missing. Photo 2 exists, so the third branch chooses
						// document_missing.
						if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
							if (!photoExists(1) && !photoExists(2) && !photoExists(3))
								messageRes = R.string.pictures_and_document_missing;
							else if (!photoExists(2) && !photoExists(3))
								messageRes = R.string.pictures_missing;
							else
								messageRes = R.string.document_missing;
						} else {
							messageRes = R.string.pictures_missing;
						}
						MessageDialogFragment.show(getActivity(), R.string.error, messageRes);
					}
					break;
			}
		}
	}

	/**
	 * The German locale needs photo 1 plus photo 2 or 3; other locales need any one of the three.
	 */
	private boolean isEnoughPhotos() {
		boolean enough = false;
		if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
			if (photoExists(1) && (photoExists(2) || photoExists(3)))
				enough = true;
		} else {
			if (photoExists(1) || photoExists(2) || photoExists(3))
				enough = true;
		}
		return enough;
	}

	/**
	 * An index outside 1 to 3 returns false without asking the ClaimManager.
	 */
	private boolean photoExists(int index) {
		// index 1..3!!!
		if (index <= 3 && index >= 1) {
			return claimManager.getPhotoFile(index).exists();
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads the frames on every resume, so frames taken in another activity appear on
		// return.
		updateSpinPhotoPreview();
	}

	private void updateSpinPhotoPreview() {
		ClaimManager claimManager = App.get().getClaimManager();
		// Re-reads the whole list and jumps back to frame 0. The swipe hint shows only when at
		// least one frame exists.
		shots = claimManager.getSpinShotsAsList();
		if (!shots.isEmpty()) {
			showShot(0);
			swipeMe.setVisibility(View.VISIBLE);
		} else {
			swipeMe.setVisibility(View.GONE);
		}
	}

	private void showShot(int index) {
		// Only the upper bound is checked; move always passes an index already reduced into range.
		if (shots != null && index < shots.size()) {
			byte[] data = shots.get(index);
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0,
					data.length);
		
			photoSpinPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Both the small and the full-screen view get the same bitmap, so they stay on the
			// same frame.
			photoSpinPreview.setImageBitmap(bitmap);
			fullSpinPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
			fullSpinPreview.setImageBitmap(bitmap);
			currentPhoto = index;
		}
	}

	private void makePhotoWithIntent(int index) {
		// The camera writes the photo straight to the slot's claim file via EXTRA_OUTPUT, and the
		// request code is BASE_REQUEST_CODE plus the 1-based slot. Without a claim directory, an
		// error dialog is shown instead.
		if (claimManager.isClaimDirAvailable()) {
			Intent intent= new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			Uri uri = Uri.fromFile(claimManager.getPhotoFile(index));
			MyLog.i("Starting photo intent with saving picture to " + uri);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			int requestCode = EasyClaimConstants.BASE_REQUEST_CODE + index;
			try {
				startActivityForResult(intent, requestCode);
			} catch (ActivityNotFoundException e) {
				// No installed app handles the capture intent.
				MessageDialogFragment.show(getActivity(), R.string.error, R.string.camera_not_available);
			}
		} else {
			MessageDialogFragment.show(getActivity(), R.string.error, R.string.error_no_storage);
		}

	}
	
	/**
	 * Decodes with a sample size computed from the target size to limit memory, then crops and
	 * scales to exactly width by height. The result is written as PNG to the thumbnail file, where
	 * loadThumbnailOrNull finds it in the next onCreateView. Returns null if the photo is missing
	 * or any step throws IOException.
	 */
	private Bitmap createThumbnail(int index, int width, int height) {
		Bitmap bitmap;
		File photoFile = claimManager.getPhotoFile(index);
		if (photoFile.exists()) {
			try {
				final BitmapFactory.Options options = BitmapUtils.measureBitmapFile(photoFile.getAbsolutePath());
				options.inSampleSize = BitmapUtils.calculateInSampleSize(options, width, height);
				options.inJustDecodeBounds = false;
				Bitmap photoBitmap = BitmapUtils.decodeBitmapFile(photoFile.getAbsolutePath(), options);
				bitmap = BitmapUtils.cropAndScale(photoBitmap, width, height);
				BitmapUtils.writeBitmapToFile(bitmap, claimManager.getPhotoThumbFile(index).getAbsolutePath(), Bitmap.CompressFormat.PNG, 0);
			} catch (IOException e) {
				MyLog.e("Can't create thumbnail", e);
				bitmap = null;
			}
		} else {
			bitmap = null;
		}
		return bitmap;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed captures leave the existing thumbnail in place.
		if (resultCode == Activity.RESULT_OK) {
			// Maps each capture request code to a 0-based preview index; codes matching none of
			// the three stay -1 and are ignored.
			int index = -1;
			switch (requestCode) {
			case EasyClaimConstants.CAPTURE_IMAGE_1_ACTIVITY_REQUEST_CODE:
				index = 0;
				break;
			case EasyClaimConstants.CAPTURE_IMAGE_2_ACTIVITY_REQUEST_CODE:
				index = 1;
				break;
			case EasyClaimConstants.CAPTURE_IMAGE_3_ACTIVITY_REQUEST_CODE:
				index = 2;
				break;
			}
			if (index != -1) {
				updateThumbnail(index);
			}
		}
	}

	private void updateThumbnail(final int index) {
		File photoThumbFile = claimManager.getPhotoThumbFile(index + 1);
		// The stale thumbnail is deleted first. If the photo is absent, createThumbnail returns
		// null and the slot ends up empty rather than showing the old image.
		photoThumbFile.delete();
		int width = photoPreviews[index].getWidth();
		int height = photoPreviews[index].getHeight();
		// Right after returning from the camera, the view may not be laid out yet and reports a
		// size of 0. In that case the slot is cleared and the call repeats after the next layout
		// pass. The layout listener removes itself first, using the pre-Jelly Bean method name on
		// older devices, so each wait triggers a single retry.
		if (width == 0 || height == 0) {
			photoPreviews[index].setImageBitmap(null);
			photoPreviews[index].getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
				
				@Override
				public void onGlobalLayout() {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						photoPreviews[index].getViewTreeObserver().removeGlobalOnLayoutListener(this);
					} else {
						photoPreviews[index].getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
					updateThumbnail(index);
				}
			});
		} else {
			Bitmap thumbnail = createThumbnail(index + 1, width, height);
			photoPreviews[index].setImageBitmap(thumbnail);
		}
	}
	
	/**
	 * Positions are scaled by view width, so deltas are fractions of the width. Total travel under
	 * MIN_SWIPE_DELTA counts as a tap.
	 */
	private class SpinPhotoSwipeTouchListener implements View.OnTouchListener {

		/**
		 * Total absolute travel since touch down, in view widths; it decides between a tap and a
		 * swipe.
		 */
		float sumDelta;
		/**
		 * Signed travel not yet turned into frame steps; move hands back the part below one frame.
		 */
		float remainDelta;
		/**
		 * Last x position as a fraction of the view width; for example, 540 px on a 1080 px view
		 * is 0.5.
		 */
		float lastX;

		/**
		 * Set when a release schedules the fade-out, and cleared when a new drag reopens the
		 * preview, which turns the pending fade into a no-op.
		 */
		boolean stopping;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getActionMasked();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				v.setPressed(true);
				lastX = event.getX() / v.getWidth();
				sumDelta = 0;
				remainDelta = 0;
				break;
			case MotionEvent.ACTION_UP:
				v.setPressed(false);
				// A release with little travel counts as a tap. Any other release falls through to
				// the cancel case, which closes the preview.
				if (sumDelta < EasyClaimConstants.MIN_SWIPE_DELTA) {
					// Calls the fragment's onClick. For the full-screen view no case there
					// matches, so nothing happens.
					onClick(v);
					break;
				}
			case MotionEvent.ACTION_CANCEL:
				if (fullSpinPreview.getVisibility() == View.VISIBLE) {
					stopping = true;
					stopFullscreenPreviewDelayed();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				float newX = event.getX() / v.getWidth();
				final float newDelta = newX - lastX;
				sumDelta += Math.abs(newDelta);
				remainDelta += newDelta;
				lastX = newX;
				remainDelta = move(remainDelta);
				// The full-screen preview opens only after the drag passes the tap threshold and a
				// spin photo exists. It also reopens while a fade-out is still pending.
				if (sumDelta > EasyClaimConstants.MIN_SWIPE_DELTA && claimManager.hasSpinPhoto()) {
					if (fullSpinPreview.getVisibility() == View.GONE || stopping) {
						stopping = false;
						startFullScreenPreview();
					}
				}
				break;
			}
			return true;
		}

		private void stopFullscreenPreviewDelayed() {
			fullSpinPreview.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// The stopping check lets a drag that starts within the 750 ms delay keep the
					// preview open.
					if (stopping) {
						stopFullscreenPreview();
					}
					
				}
			}, 750);
			
		}
	}

	private void stopFullscreenPreview() {
		// Fades out over 400 ms, and animatorListener then sets the view to GONE.
		fullSpinPreview.animate().alpha(0.0f).setDuration(400).setListener(animatorListener).start();

	}

	private void startFullScreenPreview() {
		// Cancels any running fade-out. setListener(null) removes the hiding listener, so the end
		// of this fade-in does not set the view to GONE.
		fullSpinPreview.animate().cancel();
		fullSpinPreview.setVisibility(View.VISIBLE);
		fullSpinPreview.animate().alpha(1.0f).setStartDelay(0).setDuration(300).setListener(null).start();
	}
}
