/*
 * Holds session-wide values in memory: an auth key, several config objects, URLs, device flags, a
 * channel list, the player type and the cipher keys. Most members are plain getters and setters
 * with no checks. getApiConfig builds a default on first read, setCipherKeys decodes the keys
 * before storing them, and getTopupUrl trims its value. Nothing here is written to storage, so
 * values last only as long as the instance. Fields without an initializer stay null, false or 0
 * until a setter runs.
 */
package com.brivalio.vn.util;

import com.brivalio.vn.application.AppController;
import com.brivalio.vn.model.Account;
import com.brivalio.vn.model.ApiConfig;
import com.brivalio.vn.model.AppSettings;
import com.brivalio.vn.model.Category2;
import com.brivalio.vn.model.Account2;
import com.brivalio.vn.model.Channel2;
import com.brivalio.vn.model.CipherKeys;
import com.brivalio.vn.model.GetLinkConfig;
import com.brivalio.vn.model.ReplayInfo;
import com.brivalio.vn.service.api.ServiceConstants;

import java.util.ArrayList;

/*
 * @Description: Store global info
 * */
public class UserSession {
	private String authKey;
	private AppSettings vtvPlayConfig;
	private ReplayInfo fptPlayConfig;
	private Category2 checkAdsConfig;
	private Account2 hplusUser;
	/**
	 * Public as well as wrapped by getIpAddress and setIpAddress, so it can change without going
	 * through the setter.
	 */
	public String ipAddress;
	private Account mainScreenAds;
	/**
	 * Stays false until setLoadChannelsEnabled(true) is called.
	 */
	private boolean loadChannelsEnabled = false;
	private String feedbackEmail;
	private String shareUrl;
	private boolean hasNavigationBar;
	private boolean bluestacks;
	private String talkTvUrl;
	private String streamToken;
	private String infoPlayerMessage;
	private String backdropUrl;
	private String serverUrl;
	/**
	 * Stays 0 until a caller sets it.
	 */
	private int defaultChannelId;
	private String topupUrl;
	private boolean noxApp;
	private boolean refreshLive;
	private ArrayList<Channel2> tv101Channels;
	private int playerType = 1; // as the "PLAYERTYPE" preference defaults until the home screen copies it here
	private String fptVodParam;
	private boolean visible = true;
	private GetLinkConfig hplusConfig;
	private String fptTokenParam;
	private ApiConfig apiConfig;
	private CipherKeys cipherKeys;
	private String lastError = null;
	/**
	 * Stays false until setShowInfoPlayer changes it.
	 */
	private boolean showInfoPlayer = false;
	
	public String getAuthKey() {
		return authKey;
	}
	public void setAuthKey(String authKey) {
		this.authKey = authKey;
	}
	
	public Category2 getCheckAdsConfig() {
		return checkAdsConfig;
	}
	public void setCheckAdsConfig(Category2 checkAdsConfig) {
		this.checkAdsConfig = checkAdsConfig;
	}
	public AppSettings getVtvPlayConfig() {
		return vtvPlayConfig;
	}
	public void setVtvPlayConfig(AppSettings vtvPlayConfig) {
		this.vtvPlayConfig = vtvPlayConfig;
	}
	public ReplayInfo getFptPlayConfig() {
		return fptPlayConfig;
	}
	public void setFptPlayConfig(ReplayInfo fptPlayConfig) {
		this.fptPlayConfig = fptPlayConfig;
	}
	public Account2 getHplusUser() {
		return hplusUser;
	}
	public void setHplusUser(Account2 hplusUser) {
		this.hplusUser = hplusUser;
	}
	public String getFptTokenParam() {
		return fptTokenParam;
	}
	public void setFptTokenParam(String fptTokenParam) {
		this.fptTokenParam = fptTokenParam;
	}
	
	/**
	 * Builds a default ApiConfig the first time it is read without one set. The default takes the
	 * device model from AppController, the manufacturer id from a freshly made ApiConfig, and
	 * ServiceConstants.API_CONFIG_DEFAULT, plus fixed values. The same object is returned on later
	 * calls.
	 */
	public ApiConfig getApiConfig() {
		if(apiConfig == null){
			apiConfig = new ApiConfig(
					AppController.getInstance().getDeviceModel(),
					"1",
					"-1",
					new ApiConfig().getManufacturerId(),
					null,
					"0",
					"17",
					"VlRsZFJTc1NaRkpUUjFOYVJuQlVVbXhPVUZaclNsTlZSbEYzVUZFOVBRPT0=",
					ServiceConstants.API_CONFIG_DEFAULT,
					"2");
		}
		return apiConfig;
	}
	
	/**
	 * Passing null makes the next getApiConfig build the default again.
	 */
	public void setApiConfig(ApiConfig apiConfig) {
		this.apiConfig = apiConfig;
	}
	
	public CipherKeys getCipherKeys() {
		return cipherKeys;
	}
	
	/**
	 * Decodes iv and key in place on the object passed in, by reversing and then Base64-decoding
	 * them, before storing it. The caller's CipherKeys object is changed as well; for example a
	 * key "jJWY" becomes "abc". Passing the same object twice decodes it twice. Null is ignored
	 * and keeps the previous keys.
	 */
	public void setCipherKeys(CipherKeys val) {
		if(val != null){
			String iv = val.getIv();
			String key = val.getKey();
			String ivTemp = CryptoUtils.decodeField(iv);//Reverse string and base64 decode
			String keyTemp = CryptoUtils.decodeField(key);//Reverse string and base64 decode
			val.setIv(ivTemp);
			val.setKey(keyTemp);
			this.cipherKeys = val;
		}
	}
	public boolean isShowInfoPlayer() {
		return showInfoPlayer;
	}
	public void setShowInfoPlayer(boolean showInfoPlayer) {
		this.showInfoPlayer = showInfoPlayer;
	}
	
	public int getPlayerType() {
		return playerType;
	}
	
	public void setPlayerType(int playerType) {
		this.playerType = playerType;
	}
	
	public String getIpAddress() {
		return ipAddress;
	}
	
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	
	public Account getMainScreenAds() {
		return mainScreenAds;
	}
	
	public void setMainScreenAds(Account mainScreenAds) {
		this.mainScreenAds = mainScreenAds;
	}
	
	public boolean isLoadChannelsEnabled() {
		return loadChannelsEnabled;
	}
	
	public void setLoadChannelsEnabled(boolean loadChannelsEnabled) {
		this.loadChannelsEnabled = loadChannelsEnabled;
	}
	
	public String getFeedbackEmail() {
		return feedbackEmail;
	}
	
	public void setFeedbackEmail(String feedbackEmail) {
		this.feedbackEmail = feedbackEmail;
	}
	
	public String getShareUrl() {
		return shareUrl;
	}
	
	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}
	
	public boolean isHasNavigationBar() {
		return hasNavigationBar;
	}
	
	public void setHasNavigationBar(boolean hasNavigationBar) {
		this.hasNavigationBar = hasNavigationBar;
	}
	
	public boolean isBluestacks() {
		return bluestacks;
	}
	
	public void setBluestacks(boolean bluestacks) {
		this.bluestacks = bluestacks;
	}
	
	public String getStreamToken() {
		return streamToken;
	}
	
	public void setStreamToken(String streamToken) {
		this.streamToken = streamToken;
	}
	
	public String getTalkTvUrl() {
		return talkTvUrl;
	}
	
	public void setTalkTvUrl(String talkTvUrl) {
		this.talkTvUrl = talkTvUrl;
	}
	
	public String getServerUrl() {
		return serverUrl;
	}
	
	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}
	
	public String getInfoPlayerMessage() {
		return infoPlayerMessage;
	}
	
	public void setInfoPlayerMessage(String infoPlayerMessage) {
		this.infoPlayerMessage = infoPlayerMessage;
	}
	
	public void setBackdropUrl(String backdropUrl) {
		this.backdropUrl = backdropUrl;
	}
	
	public int getDefaultChannelId() {
		return defaultChannelId;
	}
	
	public void setDefaultChannelId(int defaultChannelId) {
		this.defaultChannelId = defaultChannelId;
	}
	
	/**
	 * Trims the stored field on each read, so after the first call the field itself holds the
	 * trimmed value.
	 */
	public String getTopupUrl() {
		if(topupUrl != null) topupUrl = topupUrl.trim();
		return topupUrl;
	}
	
	public void setTopupUrl(String topupUrl) {
		this.topupUrl = topupUrl;
	}
	
	public boolean isNoxApp() {
		return noxApp;
	}
	
	public void setNoxApp(boolean noxApp) {
		this.noxApp = noxApp;
	}
	
	public boolean isRefreshLive() {
		return refreshLive;
	}
	
	public void setRefreshLive(boolean refreshLive) {
		this.refreshLive = refreshLive;
	}
	
	/**
	 * Returns the stored list itself, so changes made by a caller are seen by every other reader.
	 */
	public ArrayList<Channel2> getTv101Channels() {
		return tv101Channels;
	}
	
	/**
	 * Keeps the caller's list without copying it.
	 */
	public void setTv101Channels(ArrayList<Channel2> tv101Channels) {
		this.tv101Channels = tv101Channels;
	}
	
	public String getFptVodParam() {
		return fptVodParam;
	}
	
	public void setFptVodParam(String fptVodParam) {
		this.fptVodParam = fptVodParam;
	}
	public GetLinkConfig getHplusConfig() {
		return hplusConfig;
	}
	
	public void setHplusConfig(GetLinkConfig hplusConfig) {
		this.hplusConfig = hplusConfig;
	}
}
