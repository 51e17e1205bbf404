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
	private String authToken;
	private AppSettings settings;
	private ReplayInfo genre;
	private Category2 category;
	private Account2 filmDetail;
	public String url;
	private Account account;
	private boolean downloading = false;
	private String title;
	private String subtitle;
	private boolean hasSubtitle;
	private boolean autoPlay;
	private String coverUrl;
	private String thumbnailUrl;
	private String posterUrl;
	private String backdropUrl;
	private String quality;
	private int pageCount;
	private String remark;
	private boolean favorited;
	private boolean showAds;
	private ArrayList<Channel2> episodes;
	private int selectedIndex;
	private String serverName;
	private boolean visible = true;
	private GetLinkConfig playInfo;
	private String deepLink;
	private ApiConfig apiConfig;
	private CipherKeys cipherKeys;
	private String lastError = null;
	private boolean fullscreen = false;
	
	public String getAuthToken() {
		return authToken;
	}
	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}
	
	public Category2 getCategory() {
		return category;
	}
	public void setCategory(Category2 category) {
		this.category = category;
	}
	public AppSettings getSettings() {
		return settings;
	}
	public void setSettings(AppSettings settings) {
		this.settings = settings;
	}
	public ReplayInfo getGenre() {
		return genre;
	}
	public void setGenre(ReplayInfo genre) {
		this.genre = genre;
	}
	public Account2 getFilmDetail() {
		return filmDetail;
	}
	public void setFilmDetail(Account2 filmDetail) {
		this.filmDetail = filmDetail;
	}
	public String getDeepLink() {
		return deepLink;
	}
	public void setDeepLink(String deepLink) {
		this.deepLink = deepLink;
	}
	
	public ApiConfig getApiConfig() {
		if(apiConfig == null){
			apiConfig = new ApiConfig(
					AppController.getInstance().getDeviceModel(),
					"1",
					"-1",
					new ApiConfig().getDefaultValue(),
					null,
					"0",
					"17",
					"VlRsZFJTc1NaRkpUUjFOYVJuQlVVbXhPVUZaclNsTlZSbEYzVUZFOVBRPT0=",
					ServiceConstants.API_CONFIG_DEFAULT,
					"2");
		}
		return apiConfig;
	}
	
	public void setApiConfig(ApiConfig apiConfig) {
		this.apiConfig = apiConfig;
	}
	
	public CipherKeys getCipherKeys() {
		return cipherKeys;
	}
	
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
	public boolean isFullscreen() {
		return fullscreen;
	}
	public void setFullscreen(boolean fullscreen) {
		this.fullscreen = fullscreen;
	}
	
	public int getSelectedIndex() {
		return selectedIndex;
	}
	
	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public Account getAccount() {
		return account;
	}
	
	public void setAccount(Account account) {
		this.account = account;
	}
	
	public boolean isDownloading() {
		return downloading;
	}
	
	public void setDownloading(boolean downloading) {
		this.downloading = downloading;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getSubtitle() {
		return subtitle;
	}
	
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	
	public boolean isHasSubtitle() {
		return hasSubtitle;
	}
	
	public void setHasSubtitle(boolean hasSubtitle) {
		this.hasSubtitle = hasSubtitle;
	}
	
	public boolean isAutoPlay() {
		return autoPlay;
	}
	
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}
	
	public String getThumbnailUrl() {
		return thumbnailUrl;
	}
	
	public String getCoverUrl() {
		return coverUrl;
	}
	
	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}
	
	public String getQuality() {
		return quality;
	}
	
	public void setQuality(String quality) {
		this.quality = quality;
	}
	
	public void setPosterUrl(String posterUrl) {
		this.posterUrl = posterUrl;
	}
	
	public void setBackdropUrl(String backdropUrl) {
		this.backdropUrl = backdropUrl;
	}
	
	public int getPageCount() {
		return pageCount;
	}
	
	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}
	
	public String getRemark() {
		if(remark != null) remark = remark.trim();
		return remark;
	}
	
	public void setRemark(String remark) {
		this.remark = remark;
	}
	
	public boolean isFavorited() {
		return favorited;
	}
	
	public void setFavorited(boolean favorited) {
		this.favorited = favorited;
	}
	
	public boolean isShowAds() {
		return showAds;
	}
	
	public void setShowAds(boolean showAds) {
		this.showAds = showAds;
	}
	
	public ArrayList<Channel2> getEpisodes() {
		return episodes;
	}
	
	public void setEpisodes(ArrayList<Channel2> episodes) {
		this.episodes = episodes;
	}
	
	public String getServerName() {
		return serverName;
	}
	
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}
	public GetLinkConfig getPlayInfo() {
		return playInfo;
	}
	
	public void setPlayInfo(GetLinkConfig playInfo) {
		this.playInfo = playInfo;
	}
}
