/*
 * Application subclass that serves as the process-wide store for loaded channel data, remote
 * configuration lists and shared helpers. onCreate installs the framework-created object as the
 * singleton, records the application context, sets the player user agent and sets up the image
 * loader with an age-limited disk cache, so static getAppContext and the network and device
 * helpers depend on onCreate having run. Channel lookups scan the channels list in order, and
 * image display options are built on first use and then reused. API URLs are built by decoding
 * strings with CryptoUtils and passing the result through toStubServer.
 */
package com.brivalio.vn.application;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.telephony.TelephonyManager;

import com.brivalio.vn.R;
import com.brivalio.vn.model.AppConfig;
import com.brivalio.vn.model.Banner2;
import com.brivalio.vn.model.Category;
import com.brivalio.vn.model.CategoryItem2;
import com.brivalio.vn.model.CategoryPrefix;
import com.brivalio.vn.model.Channel;
import com.brivalio.vn.model.ChannelGroup;
import com.brivalio.vn.model.ChannelProgram;
import com.brivalio.vn.model.Credentials;
import com.brivalio.vn.model.ItemLive;
import com.brivalio.vn.model.UpdateInfo;
import com.brivalio.vn.util.CryptoUtils;
import com.brivalio.vn.util.UserSession;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.net.CookieManager;
import java.util.ArrayList;

public class AppController  extends MultiDexApplication {

	/**
	 * User agent given to ExoPlayer HTTP data sources; initUserAgent sets it in onCreate,
	 * setUserAgent can replace it, and createHttpDataSourceFactory reads it on each call.
	 */
	protected String userAgent;
	private static Context appContext;
	private DisplayImageOptions posterOptions;
	private DisplayImageOptions simpleOptions;
	/**
	 * Starts as a separately constructed object; onCreate overwrites it with the instance the
	 * framework creates, so getInstance returns the running application only after onCreate.
	 */
	private static AppController instance = new AppController();
	public static  String apiKey		 = "YOUR_API_KEY";
	private ArrayList <CategoryPrefix> prefixEntries;
	private Credentials credentials;
	private UpdateInfo updateInfo;
	private ChannelProgram currentSession;
	private ArrayList <Category> categories;
	private ArrayList <CategoryItem2> siteList;
	private ArrayList <Banner2>       playUserAgents;
	private ArrayList <Banner2> 	  tv101Params;
	private ArrayList <String> 		  uninstallApps;
	private ArrayList <String> 		  adRemoverApps;
	/**
	 * These lists start empty so their getters return non-null values until a setter replaces
	 * them.
	 */
	private ArrayList <ItemLive>      liveItems = new ArrayList<ItemLive>();
	private UserSession settingsStore;
	private AppConfig config;
	private boolean allowRemote;
	private CookieManager appCookieManager;
	private CookieManager webCookieManager;
	private String webViewUserAgent;
	/**
	 * Set to -1 by the constructor and keeps that value until setAdType is called.
	 */
	private int adType;

	private ArrayList<ChannelGroup> playlist = new ArrayList<ChannelGroup>();
	private ArrayList<Channel> channels = new ArrayList<Channel>();
	private ArrayList<Channel> favoriteChannels = new ArrayList<Channel>();
	/**
	 * Only stored here; other code sets and reads it through setDataLoaded and isDataLoaded.
	 */
	private boolean dataLoaded = false;
	private String channelScheduleUrl = null;

	public AppController()
	{
		super();
		adType = -1;
	}


	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Installing MultiDex in attachBaseContext loads the secondary dex files before onCreate
		// or any other app code runs.
		MultiDex.install(this);
	}

	public static String getApiKey() {
		return apiKey;
	}


	public boolean isAllowRemote() {
		return allowRemote;
	}

	public void setAllowRemote(boolean allowRemote) {
		this.allowRemote = allowRemote;
	}

	public static Context getAppContext() {
		return appContext;
	}

	public static AppController getInstance()
	{
		if (instance == null)
			synchronized (AppController.class) {
				if (instance == null) {
					instance = new AppController();
				}
			}
		return instance;

	}


	public void onCreate() {
		super.onCreate();
		// From here on, getInstance callers share the framework's live application object.
		instance = this;

		appContext = getApplicationContext();
		// Must follow the appContext assignment, because initUserAgent reads appContext.
		initUserAgent();



		File cacheDir = StorageUtils.getCacheDirectory(appContext);
        // 72 hours in seconds, 72 * 3600 = 259200; cached images older than that count as expired.
        int maxAge = 72*3600;
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(appContext)
                .diskCache(new LimitedAgeDiskCache(cacheDir, maxAge))
                .build();
        ImageLoader.getInstance().init(config);
	}


	/**
	 * Returns a {@link DataSource.Factory}.
	 */
	public DataSource.Factory createDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
		// Wraps the HTTP factory so other URI schemes such as local files are also handled,
		// passing the same bandwidth meter to both.
		return new DefaultDataSourceFactory(appContext, bandwidthMeter,
				createHttpDataSourceFactory(bandwidthMeter));
	}

	/**
	 * Returns a {@link HttpDataSource.Factory}.
	 */
	public HttpDataSource.Factory createHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
		// Reads userAgent at call time, so setUserAgent affects only factories created afterwards.
		return new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter);
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public void initUserAgent()
	{
		// Combines the given application name with app and ExoPlayer version details into one
		// agent string.
		this.userAgent = Util.getUserAgent(appContext, "ExoVideoView");
	}



	public ArrayList<Channel> getChannels() {
		return channels;
	}

	public boolean isDataLoaded() {
		return dataLoaded;
	}

	public void setDataLoaded(boolean dataLoaded) {
		this.dataLoaded = dataLoaded;
	}

	/**
	 * Copies into the existing list instead of replacing it, so a list reference returned earlier
	 * by getChannels sees the new contents; a null argument makes addAll throw
	 * NullPointerException.
	 */
	public void setChannels(ArrayList<Channel> channels) {
		if(this.channels == null)
			this.channels = new ArrayList<Channel>();
		this.channels.clear();
		this.channels.addAll(channels);
	}

	public ArrayList<ChannelGroup> getPlaylist() {
		return playlist;
	}

	public void setPlaylist(ArrayList<ChannelGroup> playlist) {
		this.playlist = playlist;
	}

	/**
	 * Compares id with each channel's remote id and returns the first match, or null when nothing
	 * matches or channels is null.
	 */
	public Channel getChannelById(int id)
	{
		if(channels != null)
		{
			for(int i = 0 ; i < channels.size(); i++)
			{
				Channel channel = channels.get(i);
				if(channel.getRemoteId() == id)
					return  channel;

			}
			return null;
		}
		return null;
	}

	/**
	 * Compares code with each channel's getId(), not its remote id; the first match wins, and null
	 * comes back when nothing matches.
	 */
	public Channel getChannelByCode(int code)
	{
		if(channels != null)
		{
			for(int i = 0 ; i < channels.size(); i++)
			{
				Channel channel = channels.get(i);
				if(channel.getId() == code)
					return  channel;

			}
			return null;
		}
		return null;
	}

	/**
	 * Builds a new list of the channels whose category id equals group, keeping their order; it is
	 * empty when none match and null only when channels is null.
	 */
	public ArrayList<Channel> getChannelsByGroup(int group)
	{
		ArrayList<Channel> result = new ArrayList<Channel>();
		if(channels == null)
			result = null;
		else {
			for (int i = 0; i < channels.size(); i++) {
				Channel channel = channels.get(i);
				if (channel.getCategoryId() == group)
					result.add(channel);
			}
		}

		return  result;
	}

	/**
	 * Returns false when no active network is connected, and also when a JVM HTTP proxy is
	 * configured, so a proxied connection counts as unavailable.
	 */
	public boolean isInternetAvailable() {
		ConnectivityManager connManager = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connManager.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected())
			return  ! hasProxy(appContext);

		return false;
	}

	/**
	 * Checks only the http.proxyHost and http.proxyPort system properties, and either one being
	 * non-blank counts; for example, host unset and port "8080" returns true.
	 */
	public boolean hasProxy(Context context)
	{
		try {
			String proxyAddress = System.getProperty("http.proxyHost");
			String portStr = System.getProperty("http.proxyPort");
			if((proxyAddress != null && !proxyAddress.trim().isEmpty()) || (portStr != null && !portStr.trim().isEmpty()))
				return true;
		}
		catch (Exception ea)
		{
			ea.printStackTrace();
			return false;
		}
		return false;
	}

	public DisplayImageOptions  getPosterOptions()
	{
		// Built on the first call and then reused; the loading drawable is also shown for failed
		// loads and empty URIs.
		if(posterOptions == null) {
			posterOptions = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.showImageOnLoading(getLoadingImageRes())
					.showImageOnFail(getLoadingImageRes())
					.showImageForEmptyUri(getLoadingImageRes())
					.build();
		}

		return posterOptions;
	}

	public DisplayImageOptions  getSimpleOptions()
	{
		if(simpleOptions == null)
		{
			simpleOptions = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.build();
		}

		return simpleOptions;
	}

	public int getLoadingImageRes()
	{
		return  R.drawable.ic_loading;
	}

	/**
	 * Masks out the size bits of screenLayout, so large and xlarge screens count as tablets while
	 * small and normal do not.
	 */
	public boolean isTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public String getDeviceModel()
	{
		return Build.MODEL;
	}

	public String getAndroidId()
	{
		return  Settings.Secure.getString(appContext.getContentResolver(),
				Settings.Secure.ANDROID_ID);

	}

	/**
	 * Returns the device id only below API 23 (M); on M and above, or when there is no telephony
	 * service, it returns an empty string.
	 */
	public String getDeviceImei(Context context) {
		TelephonyManager mTelephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

		if (mTelephony == null) {
			return "";
		}
		if (getSdkVersion() < Build.VERSION_CODES.M) {
			return mTelephony.getDeviceId();
		} else {
			return "";
		}

	}

	public int getSdkVersion()
	{
		return Build.VERSION.SDK_INT;
	}

	public int getVersionCode(Context context)
	{
		// Returned unchanged when the package lookup throws NameNotFoundException.
		int versionCode = 4;
		try {

			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
			if (pInfo != null)
				versionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionCode;
	}

	public UpdateInfo getUpdateInfo() {
		return updateInfo;
	}

	public void setUpdateInfo(UpdateInfo updateInfo) {
		this.updateInfo = updateInfo;
	}

	public void setChannelScheduleUrl(String channelScheduleUrl) {
		this.channelScheduleUrl = channelScheduleUrl;
	}
	public ChannelProgram getCurrentSession() {
		return currentSession;
	}
	public void setCurrentSession(ChannelProgram currentSession) {
		this.currentSession = currentSession;
	}

	/**
	 * Never returns null: on first access with nothing set, it creates and keeps a Credentials
	 * built from two nulls.
	 */
	public Credentials getCredentials() {
		if(credentials == null)
			credentials = new Credentials(null, null);
		return credentials;
	}
	/**
	 * Creates a new Credentials on every call; the two strings go to its constructor in this
	 * order.
	 */
	public void setCredentials(String userAgent, String pattern) {
		this.credentials = new Credentials(userAgent, pattern);

	}

	public void setPrefixEntries(
			ArrayList<CategoryPrefix> prefixEntries) {
		this.prefixEntries = prefixEntries;
	}

	public ArrayList <CategoryItem2> getSiteList() {
		return siteList;
	}

	public void setSiteList(ArrayList <CategoryItem2> siteList) {
		this.siteList = siteList;
	}

	public ArrayList <Category> getCategories() {
		return categories;
	}
	public void setCategories(ArrayList <Category> categories) {
		this.categories = categories;
	}

	/**
	 * Returns the first entry, in list order, whose prefix appears at index 0 of categoryName, so
	 * an earlier short prefix wins over a later longer one; with prefixes "TV" and "TV1", the name
	 * "TV1 News" returns the "TV" entry. Returns null when the name is null, the list is null or
	 * empty, or nothing matches.
	 */
	public CategoryPrefix findPrefixEntry(String categoryName) {

		if(categoryName != null && prefixEntries != null && prefixEntries.size() != 0) {
			for (int i = 0; i < prefixEntries.size(); i++) {
				CategoryPrefix item = prefixEntries.get(i);
				String prefix = item.getPrefix();

				int index = categoryName.indexOf(prefix);
				if (index == 0) {
					return item;
				}

			}
			return null;
		}

		return null;
	}

	public ArrayList<Banner2> getTv101Params() {
		return tv101Params;
	}

	public void setTv101Params(ArrayList<Banner2> tv101Params) {
		this.tv101Params = tv101Params;
	}

	public ArrayList < String > getUninstallApps() {
		return uninstallApps;
	}



	/**
	 * Splits on commas, trims each piece and drops blank ones; for example, " a, ,b " gives [a,
	 * b]. Null or blank input keeps the previous list instead of clearing it.
	 */
	public void setUninstallApps(String appList) {

		if(appList != null && !appList.trim().isEmpty())
		{
			this.uninstallApps = new ArrayList<String>();

			String [] temp = appList.split(",");

			for (int i = 0; i < (temp.length); i++) {
				if(temp[i] != null && !temp[i].trim().isEmpty())
					uninstallApps.add(temp[i].trim());

			}
		}

	}

	public void setConfig(AppConfig config) {
		this.config = config;
	}

	public void setAppCookieManager(CookieManager cookieManager) {
		this.appCookieManager = cookieManager;
	}
	public CookieManager getWebCookieManager() {
		return webCookieManager;
	}
	public void setWebCookieManager(CookieManager webCookieManager) {
		this.webCookieManager = webCookieManager;
	}

	public ArrayList<Banner2> getPlayUserAgents() {
		return playUserAgents;
	}

	public void setPlayUserAgents(ArrayList<Banner2> playUserAgents) {
		this.playUserAgents = playUserAgents;
	}

	public String getWebViewUserAgent() {
		return webViewUserAgent;
	}

	public void setWebViewUserAgent(String webViewUserAgent) {
		this.webViewUserAgent = webViewUserAgent;
	}
	public int getAdType() {
		return adType;
	}
	public void setAdType(int adType) {
		this.adType = adType;
	}

	public ArrayList < String > getAdRemoverApps() {
		return adRemoverApps;
	}


	/**
	 * Parses the same way as setUninstallApps: split on commas, trim each piece, drop blanks; null
	 * or blank input keeps the old list.
	 */
	public void setAdRemoverApps(String appList) {
		if(appList != null && !appList.trim().isEmpty())
		{
			this.adRemoverApps = new ArrayList<String>();

			String [] temp = appList.split(",");

			for (int i = 0; i < (temp.length); i++) {
				if(temp[i] != null && !temp[i].trim().isEmpty())
					adRemoverApps.add(temp[i].trim());
			}
		}
	}

	/**
	 * Created on first request and reused afterwards.
	 */
	public UserSession getSettingsStore() {
		if(settingsStore == null)
		{
			settingsStore = new UserSession();
		}
		return settingsStore;
	}

	/**
	 * Joins the decoded base URL and the decoded api path. Both go through toStubServer, so when
	 * the property is set the base is rewritten, but the path changes only if it begins with a
	 * scheme of its own.
	 */
	public String buildApiUrl(String api)
	{
		String url = toStubServer(CryptoUtils.decodeUrl("oRHdwVyMBViMGViMGd3bhBHb1NnLj9WblIjRhBHczViMGZGb5RndlIjRhBXalIjR"));
		String link = decodeText(api);
		String result = url + link;
		return result;
	}

	public String decodeText(String api)
	{
		return  toStubServer(CryptoUtils.decodeUrl(api));
	}

	// The one setting: this system property (http://127.0.0.1:PORT, set by the stub server in stubs/server) takes the
	// place of a decoded URL's scheme, its host staying as the first path segment. Unset, the code's own URL stands.
	public static final String STUB_SERVER_SETTING = "stub.server.url";

	private static String toStubServer(String url)
	{
		String stub = System.getProperty(STUB_SERVER_SETTING);
		return stub == null || url == null ? url : url.replaceFirst("^[a-zA-Z]+://", stub + "/");
	}

	/**
	 * Replaces the reference, so passing null makes getLiveItems return null.
	 */
	public void setLiveItems(ArrayList <ItemLive> liveItems) {
		this.liveItems = liveItems;
	}

	public ArrayList <ItemLive> getLiveItems() {
		return liveItems;
	}
}
