/*
 * A FrameLayout that, when the boolean preference "palau" is true (its default), puts a banner
 * AdView inside itself and loads an ad into it. Every constructor runs setupAds, which destroys
 * earlier children, creates the AdView and ties its resume, pause and destroy to the hosting
 * activity through AdHost. It then runs a TaskRunner that reads the current user profile and the
 * newest stored search suggestion, and builds the ad request from them. The adSize and orientation
 * fields are shared with the failure and configuration callbacks, which call setupAds again to
 * rebuild the view.
 */
package me.belratro.view;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.georgiy.hardon.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import me.belratro.activity.ActivityLifecycleListener;
import me.belratro.activity.AdHost;
import me.ads.info.UsersGetRequest;
import me.belratro.provider.MySuggestionProvider;
import me.belratro.request.AuthRequest;
import me.ads.task.TaskRunner;
import me.ads.user.UserProfile;

public class AdFrame extends FrameLayout {

	/**
	 * Starts as SMART_BANNER and is replaced by a fixed size from getSize at most once, since both
	 * rebuild callbacks only act while it is still SMART_BANNER.
	 */
	private AdSize adSize = AdSize.SMART_BANNER;
	private ConfigurationListener configListener;
	/**
	 * Set at the end of each setupAds run with an ad-enabled preference; the failure and
	 * configuration callbacks read it.
	 */
	private int orientation;
	
	private static final String RU = "ru";
	private static final String IN = "international";
	private static final String RESTRICTED = "restricted";
	public static final String NR = "nr";
	public static final String VO = "vo";
	public static final String AL = "al";
	public static final String VV = "vv";
	public static final String CA = "ca";
	
	private static final String MV = "mv";
	private static final String YANDEX = "yandex";
	private static final String AMAZON = "amazon";
	private static final String UA = "ua";
	  
	/**
	 * With one constant, getCurrent lazily sets and returns ADMOB, so the switch in setupAds has a
	 * single branch.
	 */
	public enum AdNetwork {

		ADMOB;
		
		private static AdNetwork instance;
		
		public static AdNetwork getCurrent() {
			if (instance == null) {
				instance = ADMOB;
			}
			return instance;
		}
	}
	
	/**
	 * Being an inner class, isTurnedToPortrait reads the frame's orientation field and is true
	 * only when the last setup was in landscape and the new configuration is portrait.
	 */
	abstract class ConfigurationListener {

		public abstract void onChanged(Configuration config);

		boolean isTurnedToPortrait(Configuration config) {
			return orientation == Configuration.ORIENTATION_LANDSCAPE
					&& config.orientation == Configuration.ORIENTATION_PORTRAIT;
		}
	}
	
	public AdFrame(Context context) {
		super(context);
		setupAds();
	}

	public AdFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupAds();
	}

	public AdFrame(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupAds();
	}

	private void setOnConfigurationChangedListener(ConfigurationListener listener) {
		this.configListener = listener;
	}
	
	/**
	 * Before the first ad request is built no listener is set, so configuration changes are
	 * ignored until then.
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		if (configListener != null) {
			configListener.onChanged(newConfig);
		}
	}
	
	/**
	 * Queries the suggestion provider's "suggestions" path for the "query" column sorted by "date
	 * desc" and returns the first row, so the most recent query wins; an empty result gives null.
	 */
	private String getKeyword() {
		Uri uri = new Uri.Builder().authority(
				MySuggestionProvider.AUTHORITY).appendPath(
						"suggestions").scheme(
								ContentResolver.SCHEME_CONTENT).build();
		final String[] columns = { "query" };
		Cursor cursor = getContext().getContentResolver().query(uri,
				columns, null, null, "date desc");
		String keyword = null;
		if (cursor.moveToNext())
			keyword = cursor.getString(0);
		cursor.close();
		return keyword;
	}
	private static String defaultUnitId;
	/**
	 * The map is built on the first call, but only the NR entry is kept, and it is cached in a
	 * static field for the life of the process.
	 */
	public static String getDefaultAdUnitId() {
		if (defaultUnitId == null) {
			Map<String, String> units = new HashMap<String, String>();
			units.put(NR, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			units.put(AL, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			defaultUnitId = units.get(NR);
		}
		return defaultUnitId;
	}
	private static String unitIdCache;
	/**
	 * Same caching as getDefaultAdUnitId, keeping only the RU entry; every AdView built here uses
	 * it.
	 */
	private static String getAdUnitId() {
		if (unitIdCache == null) {
			Map<String, String> units = new HashMap<String, String>();
			units.put(RU, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			units.put(IN, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			units.put(RESTRICTED, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			units.put(NR, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			units.put(VO, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			units.put(AL, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			units.put(VV, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			units.put("site", "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			units.put(MV, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			units.put(YANDEX, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			units.put(AMAZON, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			units.put(UA, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			unitIdCache = units.get(RU);
		}
		return unitIdCache;
	}
	/**
	 * tablet_10 takes precedence over tablet; with both false, as on a phone, the result is
	 * BANNER.
	 */
	private AdSize getSize() {
		return getContext().getResources().getBoolean(R.bool.tablet_10) ? AdSize.LEADERBOARD
				: isTablet() ? AdSize.FULL_BANNER : AdSize.BANNER;
	}
	private boolean isTablet() {
		return getContext().getResources().getBoolean(
				R.bool.tablet);
	}
	/**
	 * When the preference is false nothing here runs, so any existing children stay in place.
	 */
	private void setupAds() {
		Boolean hasAds = Boolean.valueOf(PreferenceManager
				.getDefaultSharedPreferences(getContext()).getBoolean("palau", true));
       
		if (hasAds) {
			
			// Both casts throw ClassCastException unless the context is an Activity that also
			// implements AdHost.
			final Activity context = (Activity) getContext();
			final AdHost adHost = (AdHost) getContext();
			// This destroys and clears any earlier AdView so that a re-run of setupAds replaces it
			// rather than stacking another one.
			for (int i = 0; i < getChildCount(); i++)
				((AdView) getChildAt(i)).destroy();
			removeAllViews();
			
			switch (AdNetwork.getCurrent()) {
				
				case ADMOB: {
					final AdView adView = new AdView(context);
					adView.setAdUnitId(getAdUnitId());
					adView.setAdSize(adSize);
					adView.setAdListener(new AdListener() {
			        	
			        	@Override
			        	public void onAdFailedToLoad(int errorCode) {
			        		// Retries only on no-fill while still a smart banner after a landscape
			        		// setup; for example, a phone in landscape with no fill sets adSize to
			        		// BANNER and rebuilds, and later failures no longer match.
			        		if (errorCode == AdRequest.ERROR_CODE_NO_FILL
	    						&& adSize == AdSize.SMART_BANNER
	    						&& orientation == Configuration.ORIENTATION_LANDSCAPE) {
			        			adSize = getSize();
			        			setupAds();
			        		}
			        	}
					});
					addView(adView);
					// Each setup replaces the host's listener, so only the newest AdView receives
					// lifecycle calls.
					adHost.setLifecycleListener(new ActivityLifecycleListener() {

						@Override
						public void onResume() {
							adView.resume();
						}

						@Override
						public void onPause() {
							adView.pause();
						}

						@Override
						public void onDestroy() {
							adView.destroy();
						}
					});
					
					// compute's result is handed to onResult together with an exception, and
					// onResult builds and loads the request.
					new TaskRunner() {
						
						// Written in fetchKeyword and read in loadAd, so compute must finish
						// before onResult uses it.
						UserProfile userProfile;
						
						@Override
						public void onResult(Object keyword, Exception e) {
							loadAd((String) keyword, e);
						}

						@Override
						public Object compute() {
							return fetchKeyword();
						}
						
						public String fetchKeyword() {
							userProfile = UsersGetRequest.getCurrentUser();
							return getKeyword();
						}
						
						public void loadAd(final String keyword, final Exception ex) {
							// The keyword is whatever compute returned, null when no suggestion is
							// stored, and the exception argument is not consulted.
							AdRequest.Builder builder = new AdRequest.Builder().addKeyword(keyword);
							// Birthday and gender are added only when a phone account exists and
							// the profile supplies non-null values.
							if (AuthRequest.hasPhoneAccount()) {
								Date birthday = null;
								Integer gender = null;
								if (userProfile != null) {
									birthday = userProfile.getBirthday();
									gender = userProfile.getGender();
								}
								if (birthday != null) {
									builder.setBirthday(birthday);
								}
								if (gender != null) {
									// Profile codes 0, 1 and 2 map to the AdRequest gender
									// constants; any other code becomes null before setGender.
									switch (gender) {
										// UNKNOWN / FEMALE / MALE
										case 0:
											gender = AdRequest.GENDER_UNKNOWN; break;
										case 1:
											gender = AdRequest.GENDER_FEMALE; break;
										case 2:
											gender = AdRequest.GENDER_MALE; break;
										default:
											gender = null; break;
									}
									builder.setGender(gender);
								}
							}
							AdRequest adRequest = builder.build();
							adView.loadAd(adRequest);
							// Registered only after a request is sent; turning from landscape to
							// portrait while still a smart banner rebuilds the view for the new
							// configuration.
							setOnConfigurationChangedListener(new ConfigurationListener() {
								
								@Override
								public void onChanged(Configuration config) {
									if (adSize == AdSize.SMART_BANNER && isTurnedToPortrait(config)) {
										setupAds();
									}
								}
							});
						}
					}.run();
					break;
				}
				
			}
			
			// This is recorded after setup, so the failure callback and isTurnedToPortrait compare
			// against the orientation of the last setup. Until the first setup ends it is 0, which
			// matches no orientation constant.
			orientation = getResources().getConfiguration().orientation;
			
		}
	}
	
}
