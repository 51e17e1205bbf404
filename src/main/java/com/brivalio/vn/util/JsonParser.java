/*
 * Turns server JSON into the app's model objects and, for configuration payloads, writes the
 * parsed values straight into AppController and its settings store. A set of small readers
 * (hasValue, getStringOrNull, getIntOrZero, getBooleanOrFalse, getObject, getArray) lets the
 * parsers tolerate missing or JSON-null keys by falling back to null, 0 or false, so a partial
 * object still yields a model instance. JSON parse failures are printed and turned into null or
 * false rather than thrown. parseAppConfig is the widest path: it decodes one nested config string
 * and fans it out to many setters and to the save helpers for the user and ad-check sections,
 * stopping at the first JSONException.
 */
package com.brivalio.vn.util;

import com.brivalio.vn.application.AppController;
import com.brivalio.vn.model.Account;
import com.brivalio.vn.model.Account2;
import com.brivalio.vn.model.ApiConfig;
import com.brivalio.vn.model.ApiResult;
import com.brivalio.vn.model.AppConfig;
import com.brivalio.vn.model.AppSettings;
import com.brivalio.vn.model.Banner2;
import com.brivalio.vn.model.Category;
import com.brivalio.vn.model.Category2;
import com.brivalio.vn.model.CategoryItem2;
import com.brivalio.vn.model.CategoryPrefix;
import com.brivalio.vn.model.Channel;
import com.brivalio.vn.model.CipherKeys;
import com.brivalio.vn.model.Film;
import com.brivalio.vn.model.FilmCategory;
import com.brivalio.vn.model.GetLinkConfig;
import com.brivalio.vn.model.ItemLive;
import com.brivalio.vn.model.LogoConfig;
import com.brivalio.vn.model.Radio;
import com.brivalio.vn.model.Replay;
import com.brivalio.vn.model.ReplayCategory;
import com.brivalio.vn.model.ReplayDate;
import com.brivalio.vn.model.ReplayInfo;
import com.brivalio.vn.model.TapFilm;
import com.brivalio.vn.model.Telco;
import com.brivalio.vn.model.UpdateInfo;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only static methods and no fields, so nothing is cached between calls; parseCategories and
 * parseChannels still depend on AppController.isDataLoaded(), so their output differs before and
 * after that flag is set.
 */
public class JsonParser {
    public static ArrayList<ReplayCategory> parseReplayCategories(String jsonArrayString) {
        // A null, empty or whitespace-only string returns null, whereas valid "[]" yields an empty
        // list, so callers must handle both results.
        if(jsonArrayString == null || jsonArrayString.trim().isEmpty()) return null;
        try {
            JSONArray jsonArray = new JSONArray(jsonArrayString);
            ArrayList<ReplayCategory> list = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                // getJSONObject throws for any element that is not an object, and because the
                // catch sits outside the loop, one bad element discards the whole list and the
                // method returns null.
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                int id = getIntOrZero(jsonObject, "id");
                String icon = getStringOrNull(jsonObject, "thumbnail");
                String title = getStringOrNull(jsonObject, "title");
                String tag = getStringOrNull(jsonObject, "description");

                ReplayCategory item = new ReplayCategory(id, icon, title, tag);
                list.add(item);
            }
            return list;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Both catch blocks only print, then fall through to here, so a caller cannot tell
        // malformed text apart from null input.
        return null;
    }

    public static ArrayList<ReplayDate> parseReplayDates(JSONArray jsonArray) {
        // Unlike the string-based parsers, an empty array here returns null rather than an empty
        // list.
        if(jsonArray == null || jsonArray.length() == 0) return null;
        try {
            ArrayList<ReplayDate> list = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                int id = getIntOrZero(jsonObject, "id");
                String title = getStringOrNull(jsonObject, "title");
                ReplayDate item = new ReplayDate(id, title);
                list.add(item);
            }
            return list;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Same field mapping as the JSONArray overload below, but the input is raw text: blank text
     * gives null while "[]" gives an empty list.
     */
    public static ArrayList<Replay> parseReplays(String jsonArrayString) {
        if(jsonArrayString == null || jsonArrayString.trim().isEmpty()) return null;
        try {
            JSONArray jsonArray = new JSONArray(jsonArrayString);
            ArrayList<Replay> list = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                int id = getIntOrZero(jsonObject, "id");
                String title = getStringOrNull(jsonObject, "title");
                String link = getStringOrNull(jsonObject, "link");
                String thumbnail = getStringOrNull(jsonObject, "thumbnail");
                String tag = getStringOrNull(jsonObject, "description");

                Replay item = new Replay(id, title, link, thumbnail, tag);
                list.add(item);
            }
            return list;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static ArrayList<Replay> parseReplays(JSONArray jsonArray) {
        if(jsonArray == null) return null;
        // Null and zero-length arrays both return null, so this overload never returns an empty
        // list.
        if(jsonArray.length() == 0) return null;
        try {
            ArrayList<Replay> list = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                int id = getIntOrZero(jsonObject, "id");
                String title = getStringOrNull(jsonObject, "title");
                String link = getStringOrNull(jsonObject, "link");
                String thumbnail = getStringOrNull(jsonObject, "thumbnail");
                String tag = getStringOrNull(jsonObject, "description");

                Replay item = new Replay(id, title, link, thumbnail, tag);
                list.add(item);
            }
            return list;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Builds one Film per element and attaches episode links from the nested link_filmbo array
     * through parseTapFilms; null or empty input returns null.
     */
    public static ArrayList<Film> parseFilms(JSONArray jsonArray) {
        if(jsonArray == null) return null;
        if(jsonArray.length() == 0) return null;
        try {
            ArrayList<Film> list = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                int id = getIntOrZero(jsonObject, "id");
                int film_category_id = getIntOrZero(jsonObject, "film_category_id");
                String title = getStringOrNull(jsonObject, "title");
                String link = getStringOrNull(jsonObject, "link");
                String thumbnail = getStringOrNull(jsonObject, "thumbnail");
                String tag = getStringOrNull(jsonObject, "description");
                String content = getStringOrNull(jsonObject, "content");
                // getArray returns null when link_filmbo is missing, JSON null or not an array;
                // parseTapFilms then returns null, so the Film carries a null list rather than an
                // empty one.
                JSONArray link_filmbo = getArray(jsonObject, "link_filmbo");
                boolean is_film_bo = getBooleanOrFalse(jsonObject, "is_film_bo");

                ArrayList<TapFilm> tapFilms = parseTapFilms(link_filmbo);

                Film item = new Film(id, film_category_id, thumbnail, title, tag, link, content, tapFilms, is_film_bo);
                list.add(item);
            }
            return list;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * The try sits inside the loop, so a malformed element is printed and skipped while the rest
     * are kept; for [{"title":"1","link":"a"}, 5] the result holds one TapFilm. If every element
     * fails, the list is empty, not null.
     */
    private static ArrayList<TapFilm> parseTapFilms(JSONArray jsonArray) {
        if(jsonArray == null || jsonArray.length() == 0) return null;
        ArrayList<TapFilm> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String title = getStringOrNull(jsonObject, "title");
                String link = getStringOrNull(jsonObject, "link");
                TapFilm tapFilm = new TapFilm(title, link);
                list.add(tapFilm);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Reads data.url from a response object. Returns null for null or empty input, when data or
     * url is absent, or when the text is not valid JSON; only JSONException is caught, so other
     * runtime failures propagate.
     */
    public static String parseStreamUrl(String jsonObjectString) {
        if(jsonObjectString == null || jsonObjectString.isEmpty()) return null;
        String link = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonObjectString);
            JSONObject data = getObject(jsonObject, "data");
            if(data != null) {
                link = getStringOrNull(data, "url");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return link;
    }

    /**
     * Stores the text after .m3u8? as the stream token; streamLink must not be null, since split
     * is called without a guard.
     */
    public static void saveStreamToken(String streamLink) {
        String[] parts = streamLink.split(".m3u8\\?");
        if(parts.length == 2) {
            String stream_token_b64 = parts[1];
            if(stream_token_b64 == null) return;
            stream_token_b64 = stream_token_b64.trim();
            // Whitespace-only tokens are not stored, so an earlier stored token stays in place.
            if(!stream_token_b64.trim().isEmpty())
                AppController.getInstance().getSettingsStore().setStreamToken(stream_token_b64);
        }
    }

    /**
     * Parses a top-level array of telCoId/telCoName objects. tmp is assigned only after the loop
     * completes, so any failing element returns null rather than a partial list; null input or
     * text that trims to nothing also returns null, while "[]" gives an empty list.
     */
    public static ArrayList<Telco> parseTelcos(String jsonArrayString) {
        ArrayList<Telco> tmp = null;
        if(jsonArrayString != null){
            jsonArrayString = jsonArrayString.trim();
            try {
                ArrayList<Telco> telcos = new ArrayList<>();
                JSONArray jsonArray = new JSONArray(jsonArrayString);
                for(int i = 0; i < jsonArray.length(); i++){
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String telCoId = getStringOrNull(jsonObject, "telCoId");
                    String telCoName = getStringOrNull(jsonObject, "telCoName");
                    Telco telco = new Telco(telCoId, telCoName);
                    telcos.add(telco);
                }
                tmp = telcos;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return tmp;
    }

    /**
     * Returns null for null or unparseable input; otherwise an ApiResult whose flag defaults to
     * false and message to null, so "{}" yields (false, null).
     */
    public static ApiResult parseMessageStatus(String jsonObjectString) {
        ApiResult tmp = null;
        if(jsonObjectString != null){
            jsonObjectString = jsonObjectString.trim();
            try {
                JSONObject jsonObject = new JSONObject(jsonObjectString);
                boolean enable = getBooleanOrFalse(jsonObject, "enable");
                String message = getStringOrNull(jsonObject, "message");
                tmp = new ApiResult(enable, message);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return tmp;
    }

    /**
     * Replaces the stored cipher keys from the nested privateKey object; without that object
     * nothing is written, but an object lacking ivKey or secretKey is still stored with null
     * members.
     */
    public static void saveEncryptKey(JSONObject jsonObject) {
        if(jsonObject == null) return;
        JSONObject privateKey = getObject(jsonObject, "privateKey");
        if(privateKey != null) {
            String ivKey = getStringOrNull(privateKey, "ivKey");
            String secretKey = getStringOrNull(privateKey, "secretKey");
            CipherKeys keys = new CipherKeys(ivKey, secretKey);
            AppController.getInstance().getSettingsStore().setCipherKeys(keys);
        }
    }

    /**
     * Expects the list under data. A missing data key returns null without touching AppController,
     * while an empty array stores and returns an empty list.
     */
    public static ArrayList<ItemLive> parseLiveMatches(JSONObject jsonObject) {
        if(jsonObject == null) return null;
        JSONArray jsonArray = getArray(jsonObject, "data");
        if(jsonArray == null) return null;
        ArrayList<ItemLive> list = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                // The parameter variable is reused for each element, so after the loop it no
                // longer refers to the outer response.
                jsonObject = jsonArray.getJSONObject(i);
                int id = getIntOrZero(jsonObject, "id");
                String team1 = getStringOrNull(jsonObject, "team1");
                String logo1 = getStringOrNull(jsonObject, "logo1");
                String team2 = getStringOrNull(jsonObject, "team2");
                String logo2 = getStringOrNull(jsonObject, "logo2");
                String league = getStringOrNull(jsonObject, "league");
                String round = getStringOrNull(jsonObject, "round");
                String hour = getStringOrNull(jsonObject, "hour");
                String date = getStringOrNull(jsonObject, "date");
                String link = getStringOrNull(jsonObject, "link");
                String note = getStringOrNull(jsonObject, "note");
                boolean isShowLogo = getBooleanOrFalse(jsonObject, "isShowLogo");
                String logoData = getStringOrNull(jsonObject, "logoData");

                ItemLive item = new ItemLive(id, team1, logo1, team2, logo2, league, round, hour, date, link, note, isShowLogo, logoData);
                list.add(item);
            }

            // The controller's live list is replaced only after every element parsed; a
            // JSONException mid-loop skips this line, leaves the previous list in place and
            // returns null.
            AppController.getInstance().setLiveItems(list);
            return list;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Every field falls back to false, null or 0, so "{}" gives a config with no URL, zero size
     * and zero margins; blank or invalid text returns null.
     */
    public static LogoConfig parseLogoConfig(String object) {
        if(object == null || object.trim().isEmpty()) return null;
        try {
            JSONObject jsonObject = new JSONObject(object);
            boolean useDefaultLogo = getBooleanOrFalse(jsonObject, "useDefaultLogo");
            String url = getStringOrNull(jsonObject, "url");
            int width = getIntOrZero(jsonObject, "width");
            int height = getIntOrZero(jsonObject, "height");
            int topMargin = getIntOrZero(jsonObject, "topMargin");
            int rightMargin = getIntOrZero(jsonObject, "rightMargin");
            int bottomMargin = getIntOrZero(jsonObject, "bottomMargin");
            int leftMargin = getIntOrZero(jsonObject, "leftMargin");
            boolean isTop = getBooleanOrFalse(jsonObject, "isTop");
            boolean isRight = getBooleanOrFalse(jsonObject, "isRight");
            boolean isBottom = getBooleanOrFalse(jsonObject, "isBottom");
            boolean isLeft = getBooleanOrFalse(jsonObject, "isLeft");
            LogoConfig config = new LogoConfig(useDefaultLogo, url, width, height, topMargin, rightMargin, bottomMargin, leftMargin, isTop, isRight, isBottom, isLeft);
            return config;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the ad-check settings from the checkPreventAds object and stores them; null input
     * stores nothing. The third and fourth arguments are fixed at 0 and the tenth at false rather
     * than read from JSON, and the server's url key supplies the ninth.
     */
    private static void saveCheckAdsConfig(JSONObject jsonObject) {
        if(jsonObject == null) return;
        boolean enableCheckFull = getBooleanOrFalse(jsonObject, "enableCheckFull");
        boolean enableCheckBanner = getBooleanOrFalse(jsonObject, "enableCheckBanner");
        int maxCheckFullNumber = getIntOrZero(jsonObject, "maxCheckFullNumber");
        int maxCheckBannerNumber = getIntOrZero(jsonObject, "maxCheckBannerNumber");
        int requestTimeFullNumber = getIntOrZero(jsonObject, "requestTimeFullNumber");
        boolean enableSend = getBooleanOrFalse(jsonObject, "enableSend");
        String urlPostInfo = getStringOrNull(jsonObject, "url");
        Category2 ads = new Category2(enableCheckFull, enableCheckBanner, 0, 0, maxCheckFullNumber, maxCheckBannerNumber, requestTimeFullNumber, enableSend, urlPostInfo, false);
        AppController.getInstance().getSettingsStore().setCheckAdsConfig(ads);
    }

    /**
     * Gatekeeper for the typed readers below: false for a null object or key, an absent key, or a
     * key mapped to JSON null, so the readers never reach the throwing getters in those cases.
     */
    public static boolean hasValue(JSONObject jsonObject, String key){
        if(jsonObject == null || key == null) return false;
        if(!jsonObject.has(key)) return false;
        if(jsonObject.isNull(key)) return false;
        return true;
    }

    /**
     * Returns null when hasValue is false or when getString throws; the exception is printed
     * rather than rethrown.
     */
    public static String getStringOrNull(JSONObject jsonObject, String key) {
        String tmp = null;

        if(hasValue(jsonObject, key)) {
            try {
                tmp = jsonObject.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return tmp;
    }

    /**
     * Zero doubles as the missing-value marker, so callers cannot tell an absent id from a real id
     * of 0; a value getInt rejects is printed and also yields 0.
     */
    public static int getIntOrZero(JSONObject jsonObject, String key) {
        int tmp = 0;
        if(hasValue(jsonObject, key)) {
            try {
                tmp = jsonObject.getInt(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        return tmp;
    }

    /**
     * A missing, JSON-null or unreadable value yields false, so every flag read through here is
     * off unless the server sends it.
     */
    public static boolean getBooleanOrFalse(JSONObject jsonObject, String key) {
        boolean tmp = false;

        if(hasValue(jsonObject, key)) {
            try {
                tmp = jsonObject.getBoolean(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return tmp;
    }

    /**
     * Returns null unless the key holds a JSON object; a string value containing JSON text is not
     * parsed here, which is why parseAppConfig parses its string-encoded sections with new
     * JSONObject itself.
     */
    public static JSONObject getObject(JSONObject jsonObject, String key) {
        JSONObject tmp = null;
        if(hasValue(jsonObject, key)) {
            try {
                tmp = jsonObject.getJSONObject(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return tmp;
    }

    /**
     * Returns null when the key is absent, JSON null or not an array; callers treat null as no
     * list at all.
     */
    public static JSONArray getArray(JSONObject jsonObject, String key) {
        JSONArray tmp = null;
        if(hasValue(jsonObject, key)) {
            try {
                tmp = jsonObject.getJSONArray(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return tmp;
    }

    // tham so la doi tuong JSON tra ve tu server
    public static boolean parseCategories(JSONObject jsonObject) {
        // Returns true only when at least one category was kept and stored in AppController.
        boolean tmp = false;
        if (jsonObject == null) return tmp;

        JSONArray jsonArray = null;
        try {
            // A missing category array returns false and leaves the controller's categories
            // untouched.
            jsonArray = getArray(jsonObject, "category");
            if(jsonArray == null) return tmp;
            boolean isDataLoaded = AppController.getInstance().isDataLoaded();
            ArrayList<Category> list = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonCategory = jsonArray.getJSONObject(i);
                int id = getIntOrZero(jsonCategory, "id");
                // While AppController reports data not yet loaded, the category with id 9 is left
                // out; the flag is read once before the loop, so it is constant for a single call.
                if(!isDataLoaded && id == 9) continue;
                String title = getStringOrNull(jsonCategory, "title");
                Category category = new Category(id, title, null, null);
                // Entries without a title are dropped, so [{"id":1},{"id":2,"title":"News"}] keeps
                // only id 2.
                if(title != null)
                    list.add(category);
            }
            // An empty or fully filtered result does not clear the stored categories; the previous
            // list remains and false is returned.
            if(list.size() > 0) {
                AppController.getInstance().setCategories(list);
                tmp = true;
            }
            return tmp;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tmp;
    }

    /**
     * Same storage rule as parseCategories, reading the channel array: true only when at least one
     * channel was stored.
     */
    public static boolean parseChannels(JSONObject jsonObject) {
        boolean tmp = false;
        if(jsonObject == null) return tmp;
        try {
            JSONArray jsonArray = getArray(jsonObject, "channel");
            if(jsonArray == null) return tmp;
            boolean isDataLoaded = AppController.getInstance().isDataLoaded();
            ArrayList<Channel> list = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonChannel = jsonArray.getJSONObject(i);
                int categoryId = getIntOrZero(jsonChannel, "categoryId");
                // Here the id 9 filter applies to categoryId, so that category's channels stay
                // hidden until data is loaded, matching the category skip above; unlike
                // categories, channels without a title are kept.
                if (!isDataLoaded && categoryId == 9) continue;
                int id = getIntOrZero(jsonChannel, "id");
                int remoteId = getIntOrZero(jsonChannel, "remoteId");
                String image = getStringOrNull(jsonChannel, "image");
                String title = getStringOrNull(jsonChannel, "title");
                String link = getStringOrNull(jsonChannel, "link");
                String description = getStringOrNull(jsonChannel, "description");
                int channelScheduleId = getIntOrZero(jsonChannel, "channelScheduleId");
                boolean isShowLogo = getBooleanOrFalse(jsonChannel, "isShowLogo");
                String logoData = getStringOrNull(jsonChannel, "logoData");

                Channel channel = new Channel(id, categoryId, remoteId, title, image, link, description, channelScheduleId, isShowLogo, logoData);

                list.add(channel);
            }
            if(list.size() > 0) {
                AppController.getInstance().setChannels(list);
                tmp = true;
            }
            return tmp;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tmp;
    }

    /**
     * Reads the nested appVersion object, stores the resulting UpdateInfo in AppController and
     * returns it; without that object nothing is stored and null is returned, and a missing
     * versionCode becomes 0.
     */
    public static UpdateInfo parseAppVersion(JSONObject jsonObject) {
        UpdateInfo update = null;
        if(jsonObject == null) return update;
        JSONObject versionObject = getObject(jsonObject, "appVersion");
        if (versionObject != null) {
            int versionCode = getIntOrZero(versionObject, "versionCode");
            String title = getStringOrNull(versionObject, "title");
            String content = getStringOrNull(versionObject, "content");
            String packageName = getStringOrNull(versionObject, "packageName");
            String publisher = getStringOrNull(versionObject, "publisher");
            String link = getStringOrNull(versionObject, "url");
            boolean cancelable = getBooleanOrFalse(versionObject, "cancelable");
            boolean isFinish = getBooleanOrFalse(versionObject, "isFinish");
            boolean updateInApp = getBooleanOrFalse(versionObject, "updateInApp");

            update = new UpdateInfo(versionCode, title, content, packageName, publisher, link, cancelable, isFinish, updateInApp);

            AppController.getInstance().setUpdateInfo(update);
        }
        return update;
    }

    /**
     * Returns true only when every section finished without a JSONException. Each write takes
     * effect at once, so a failure partway, such as malformed text inside adsMainScreen, keeps the
     * settings written before it, skips all later ones and returns false.
     */
    public static boolean parseAppConfig(JSONObject jsonObject) {
        boolean tmp = false;
        if(jsonObject == null) return tmp;
        try {
            String configString = getStringOrNull(jsonObject, "config");
            if(configString == null) return tmp;
            // The config value is run through CryptoUtils.reverseString and then
            // CryptoUtils.base64Decode before being parsed; if the result is not a JSON object,
            // new JSONObject throws and the method returns false with nothing stored.
            String configEncode = CryptoUtils.reverseString(configString);
            String configDecode = CryptoUtils.base64Decode(configEncode);
            JSONObject jsonObjectConfig = new JSONObject(configDecode);

            // Scalar settings like this one are written even when the key is missing: null, or
            // 0/false for numbers and flags, is passed to the setter instead of skipping it.
            String authorization = getStringOrNull(jsonObjectConfig, "authorization");
            AppController.getInstance().getSettingsStore().setAuthKey(authorization);

            String mailFeedback = getStringOrNull(jsonObjectConfig, "mailFeedback");
            AppController.getInstance().getSettingsStore().setFeedbackEmail(mailFeedback);

            String talktv_link = getStringOrNull(jsonObjectConfig, "linkTalktv");
            AppController.getInstance().getSettingsStore().setTalkTvUrl(talktv_link);

            String share_link = getStringOrNull(jsonObjectConfig, "linkShare");
            AppController.getInstance().getSettingsStore().setShareUrl(share_link);

            String uninstall_app_list = getStringOrNull(jsonObjectConfig, "uninstall_app_list");
            AppController.getInstance().setUninstallApps(uninstall_app_list);

            String removeAdsAppList = getStringOrNull(jsonObjectConfig, "removeAdsAppList");
            AppController.getInstance().setAdRemoverApps(removeAdsAppList);

            String vhtv1_user_agent = getStringOrNull(jsonObjectConfig, "vhtv1_user_agent");
            String vhtv1_pattern = getStringOrNull(jsonObjectConfig, "vhtv1_pattern");
            AppController.getInstance().setCredentials(vhtv1_user_agent, vhtv1_pattern);

            boolean hasNavigationBar = getBooleanOrFalse(jsonObjectConfig, "hasNavigationBar");
            AppController.getInstance().getSettingsStore().setHasNavigationBar(hasNavigationBar);

            String paramGetFptVodString = getStringOrNull(jsonObjectConfig, "paramGetFptVod");
            AppController.getInstance().getSettingsStore().setFptVodParam(paramGetFptVodString);

            String paramGetFptTokenString = getStringOrNull(jsonObjectConfig, "paramGetFptToken");
            AppController.getInstance().getSettingsStore().setFptTokenParam(paramGetFptTokenString);

            // adsMainScreen, like getLinkTV24, getLinkHplus, siteList, myLinkList, paramsTv101 and
            // useragentPlay, holds JSON encoded as a string that is parsed a second time; unlike
            // the scalar keys, these sections are only written when present.
            String adsMainScreen = getStringOrNull(jsonObjectConfig, "adsMainScreen");
            if(adsMainScreen != null){
                JSONObject params = new JSONObject(adsMainScreen);
                int type = getIntOrZero(params, "type");
                String content = getStringOrNull(params, "content");
                String link = getStringOrNull(params, "link");
                Account ads = new Account(type, content, link);
                AppController.getInstance().getSettingsStore().setMainScreenAds(ads);
            }

            String urlTopupInfo = getStringOrNull(jsonObjectConfig, "urlTopupInfo");
            AppController.getInstance().getSettingsStore().setTopupUrl(urlTopupInfo);

            int adsType = getIntOrZero(jsonObjectConfig, "adsType");
            AppController.getInstance().setAdType(adsType);

            int channelIdOpenApp = getIntOrZero(jsonObjectConfig, "channelIdOpenApp");
            AppController.getInstance().getSettingsStore().setDefaultChannelId(channelIdOpenApp);

            String getLinkTV24String = getStringOrNull(jsonObjectConfig, "getLinkTV24");
            ArrayList<Banner2> params = new ArrayList<>();
            if(getLinkTV24String != null && !getLinkTV24String.trim().isEmpty()) {
                String pattern, userAgent, loginUrl, ignoreLink;
                JSONObject patternSettings = new JSONObject(getLinkTV24String);
                pattern = getStringOrNull(patternSettings, "pattern");
                userAgent = getStringOrNull(patternSettings, "userAgent");
                loginUrl = getStringOrNull(patternSettings, "loginUrl");
                ignoreLink = getStringOrNull(patternSettings, "ignoreLink");

                String patternParamsString = getStringOrNull(patternSettings, "params");
                String param, value;
                // A missing params key gives an empty JSONArray, so the AppConfig built below
                // always receives a non-null, possibly empty list.
                JSONArray arrayParams = patternParamsString != null ? new JSONArray(patternParamsString) : new JSONArray();
                for(int i = 0; i < arrayParams.length(); i++) {
                    JSONObject pObject = arrayParams.getJSONObject(i);
                    param = getStringOrNull(pObject, "param");
                    value = getStringOrNull(pObject, "value");
                    params.add(new Banner2(param, value));
                }
                AppConfig tv24Config = new AppConfig(pattern, userAgent, loginUrl, ignoreLink, params);
                AppController.getInstance().setConfig(tv24Config);
            }

            String getLinkHplusString = getStringOrNull(jsonObjectConfig, "getLinkHplus");
            if(getLinkHplusString != null && !getLinkHplusString.isEmpty()) {
                String getUrl, changeUrl;
                JSONObject settings = new JSONObject(getLinkHplusString);
                getUrl = getStringOrNull(settings, "getUrl");
                changeUrl = getStringOrNull(settings, "changeUrl");

                GetLinkConfig config = new GetLinkConfig(getUrl, changeUrl);
                AppController.getInstance().getSettingsStore().setHplusConfig(config);
            }

            boolean enableGetTV101 = getBooleanOrFalse(jsonObjectConfig, "enableGetTV101");
            AppController.getInstance().getSettingsStore().setLoadChannelsEnabled(enableGetTV101);

            String changeContentUrl = getStringOrNull(jsonObjectConfig, "changeContentUrl");
            AppController.getInstance().getSettingsStore().setServerUrl(changeContentUrl);

            // Site entries get their ids from their 1-based position rather than from the JSON:
            // the first element gets id 1 and the third id 3, so reordering the server list
            // changes ids.
            String siteList = getStringOrNull(jsonObjectConfig, "siteList");
            if(siteList != null && !siteList.trim().isEmpty()) {
                ArrayList<CategoryItem2> list = new ArrayList<>();
                JSONArray jsonArray = new JSONArray(siteList);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jObject = jsonArray.getJSONObject(i);
                    int type = getIntOrZero(jObject, "type");
                    String icon = getStringOrNull(jObject, "icon");
                    String title = getStringOrNull(jObject, "title");
                    String urlPlay = getStringOrNull(jObject, "url");
                    CategoryItem2 c = new CategoryItem2(i + 1, type, icon, title, urlPlay);
                    list.add(c);
                }
                AppController.getInstance().setSiteList(list);
            }

            String myLinkListString = getStringOrNull(jsonObjectConfig, "myLinkList");
            if(myLinkListString != null && !myLinkListString.trim().isEmpty()) {
                ArrayList<CategoryPrefix> entries = new ArrayList<>();
                JSONArray jsonArray = new JSONArray(myLinkListString);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject entryObject = jsonArray.getJSONObject(i);
                    // The type key supplies the entry id here.
                    int id = getIntOrZero(entryObject, "type");
                    String param = getStringOrNull(entryObject, "param");
                    String link = getStringOrNull(entryObject, "link");
                    boolean isEncrypt = getBooleanOrFalse(entryObject, "isEncrypt");
                    CategoryPrefix entry = new CategoryPrefix(id, param, link, isEncrypt);
                    entries.add(entry);
                }

                AppController.getInstance().setPrefixEntries(entries);
            }

            String paramsTv101String = getStringOrNull(jsonObjectConfig, "paramsTv101");
            if(paramsTv101String != null && !paramsTv101String.trim().isEmpty()) {
                ArrayList<Banner2> list = new ArrayList<>();
                JSONArray jsonArray = new JSONArray(paramsTv101String);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject paramObject = jsonArray.getJSONObject(i);
                    String param = getStringOrNull(paramObject, "param");
                    String value = getStringOrNull(paramObject, "value");
                    Banner2 b = new Banner2(param, value);
                    list.add(b);
                }

                AppController.getInstance().setTv101Params(list);
            }

            String useragentPlayString = getStringOrNull(jsonObjectConfig, "useragentPlay");
            if(useragentPlayString != null && !useragentPlayString.trim().isEmpty()) {
                ArrayList<Banner2> list = new ArrayList<>();
                JSONArray jsonArray = new JSONArray(useragentPlayString);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonUseragent = jsonArray.getJSONObject(i);
                    String link = getStringOrNull(jsonUseragent, "link");
                    String useragent = getStringOrNull(jsonUseragent, "useragent");
                    // Each pair is stored as (link, useragent) in a Banner2, the same holder used
                    // for the param/value pairs above.
                    Banner2 b = new Banner2(link, useragent);
                    list.add(b);
                }

                AppController.getInstance().setPlayUserAgents(list);
            }

            // When the flag is true, both the disk and memory caches of the image loader singleton
            // are cleared on every config parse that carries it.
            boolean isClearCache = getBooleanOrFalse(jsonObjectConfig, "isClearCache");
            if(isClearCache) {
                ImageLoader.getInstance().clearDiskCache();
                ImageLoader.getInstance().clearMemoryCache();
            }

            String channelScheduleUrl = getStringOrNull(jsonObjectConfig, "channelScheduleUrl");
            AppController.getInstance().setChannelScheduleUrl(channelScheduleUrl);

            String ip = getStringOrNull(jsonObjectConfig, "ip");
            AppController.getInstance().getSettingsStore().setIpAddress(ip);

            // This nested object, when present, becomes an ApiConfig with three fallbacks:
            // deviceModel from AppController when missing, manufacturerId from a
            // default-constructed ApiConfig when missing or blank, and productId "1" when missing;
            // other fields stay null.
            JSONObject jSctv = getObject(jsonObjectConfig, "sctv");
            if(jSctv != null){
                String manufacturerId = null;
                String deviceModel = null;
                String deviceId = null;
                String memberId = null;
                String productId = null;
                String api = null;
                String version = null;
                String token = null;
                String authen = null;
                String macDevice = null;
                deviceModel = getStringOrNull(jSctv, "device_model");
                manufacturerId = getStringOrNull(jSctv, "manufacturer_id");
                deviceId = getStringOrNull(jSctv, "device_id");
                memberId = getStringOrNull(jSctv, "member_id");
                productId = getStringOrNull(jSctv, "product_id");
                api = getStringOrNull(jSctv, "api");
                version = getStringOrNull(jSctv, "version");
                token = getStringOrNull(jSctv, "token");
                authen = getStringOrNull(jSctv, "authen");
                macDevice = getStringOrNull(jSctv, "macDevice");
                if(deviceModel == null) deviceModel = AppController.getInstance().getDeviceModel();
                if(manufacturerId == null || manufacturerId.trim().isEmpty()){
                    ApiConfig apiConfig = new ApiConfig();
                    manufacturerId = apiConfig.getManufacturerId();
                }
                if(productId == null) productId = "1";
                ApiConfig apiConfig = new ApiConfig(deviceModel, productId, deviceId, manufacturerId, api, memberId, version, token, authen, macDevice);
                AppController.getInstance().getSettingsStore().setApiConfig(apiConfig);
            }

            // Each of the four save helpers returns early on null, so an absent section keeps
            // whatever was stored before while a present one replaces it.
            JSONObject fptUserObject = getObject(jsonObjectConfig, "fptUser");
            saveLoginUser(fptUserObject);

            JSONObject hplusUserObject = getObject(jsonObjectConfig, "hplusUser");
            saveHplusUser(hplusUserObject);

            JSONObject accountUserObject = getObject(jsonObjectConfig, "vtvPlayUser");
            saveAccountUser(accountUserObject);

            JSONObject checkPreventAdsObject = getObject(jsonObjectConfig, "checkPreventAds");
            saveCheckAdsConfig(checkPreventAdsObject);
            // Reaching this line means every section was processed; true is returned even when
            // many keys were missing.
            return true;
        } catch (JSONException e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Null input, a missing data key and an empty data array all return null; any bad element
     * discards the whole list.
     */
    public static ArrayList<Radio> parseRadios(JSONObject jsonObject) {
        if(jsonObject == null) return null;
        JSONArray jsonArray = getArray(jsonObject, "data");
        if(jsonArray == null || jsonArray.length() == 0) return null;
        try {
            ArrayList<Radio> radios = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonRadio = jsonArray.getJSONObject(i);
                int id = getIntOrZero(jsonRadio, "id");
                String link = getStringOrNull(jsonRadio, "link");
                String image = getStringOrNull(jsonRadio, "image");
                String title = getStringOrNull(jsonRadio, "title");
                String description = getStringOrNull(jsonRadio, "description");
                Radio r = new Radio(id, title, image, link, description);
                radios.add(r);
            }
            return radios;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each category gets -1 as its third argument regardless of the JSON; blank input returns null
     * and "[]" returns an empty list.
     */
    public static ArrayList<FilmCategory> parseFilmCategories(String jsonArrayString) {
        if(jsonArrayString == null || jsonArrayString.trim().isEmpty()) return null;
        try {
            JSONArray jsonArray = new JSONArray(jsonArrayString);
            ArrayList<FilmCategory> list = new ArrayList<>();

            for(int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                int id = getIntOrZero(jsonObject, "id");
                String title = getStringOrNull(jsonObject, "title");
                FilmCategory item = new FilmCategory(id, title, -1);
                list.add(item);
            }
            return list;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same mapping as parseFilms, but starting from raw text, so "[]" produces an empty list
     * rather than null.
     */
    public static ArrayList<Film> parseFilmList(String jsonArrayString) {
        if(jsonArrayString == null || jsonArrayString.trim().isEmpty()) return null;
        try {
            JSONArray jsonArray = new JSONArray(jsonArrayString);
            ArrayList<Film> list = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                int id = getIntOrZero(jsonObject, "id");
                int film_category_id = getIntOrZero(jsonObject, "film_category_id");
                String title = getStringOrNull(jsonObject, "title");
                String link = getStringOrNull(jsonObject, "link");
                String thumbnail = getStringOrNull(jsonObject, "thumbnail");
                String tag = getStringOrNull(jsonObject, "description");
                String content = getStringOrNull(jsonObject, "content");
                JSONArray link_filmbo = getArray(jsonObject, "link_filmbo");
                boolean is_film_bo = getBooleanOrFalse(jsonObject, "is_film_bo");

                ArrayList<TapFilm> tapFilms = parseTapFilms(link_filmbo);

                Film item = new Film(id, film_category_id, thumbnail, title, tag, link, content, tapFilms, is_film_bo);
                list.add(item);
            }
            return list;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Stores the login section read from the config; null input stores nothing. A non-blank
     * keySecure also replaces the static AppController.apiKey after trimming, while a blank or
     * missing one leaves apiKey as it was; the stored object always receives the raw, untrimmed
     * value.
     */
    public static void saveLoginUser(JSONObject jsonObject){
        if(jsonObject == null) return;
        boolean enableLogin = getBooleanOrFalse(jsonObject, "enableLogin");
        String userName = getStringOrNull(jsonObject, "userName");
        String password = getStringOrNull(jsonObject, "password");
        String accessToken = getStringOrNull(jsonObject, "accessToken");
        String accessTokenType = getStringOrNull(jsonObject, "accessTokenType");
        String clientId = getStringOrNull(jsonObject, "clientId");
        String keySecure = getStringOrNull(jsonObject, "keySecure");
        if(keySecure != null && !keySecure.trim().isEmpty()) {
            AppController.apiKey = keySecure.trim();
        }
        // The constructor takes accessTokenType before accessToken, the reverse of the order they
        // were read.
        ReplayInfo fpt = new ReplayInfo(enableLogin, userName, password, accessTokenType, accessToken, clientId, keySecure);
        AppController.getInstance().getSettingsStore().setFptPlayConfig(fpt);
    }

    /**
     * Updates the stored login config in place, writing data.access_token through setThumbnail and
     * data.access_token_type through setUrl. Nothing changes when either value is null or blank,
     * when no config is stored, or when the text is blank or invalid; no store setter is called
     * afterwards.
     */
    public static void saveVtvToken(String jsonObjectString) {
        if(jsonObjectString == null || jsonObjectString.trim().isEmpty()) return;
        try {
            JSONObject jsonObject = new JSONObject(jsonObjectString);
            JSONObject data = getObject(jsonObject, "data");
            if(data != null) {
                String accessToken = getStringOrNull(data, "access_token");
                String accessTokenType = getStringOrNull(data, "access_token_type");
                ReplayInfo fptUser = AppController.getInstance().getSettingsStore().getFptPlayConfig();
                if(fptUser != null && accessToken != null && accessTokenType != null
                        && !accessToken.trim().isEmpty() && !accessTokenType.trim().isEmpty()) {
                    fptUser.setThumbnail(accessToken);
                    fptUser.setUrl(accessTokenType);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores this section as an Account2 with missing fields as null and enableLogin false; null
     * input stores nothing.
     */
    public static void saveHplusUser(JSONObject jsonObject) {
        if(jsonObject == null) return;
        boolean enableLogin = getBooleanOrFalse(jsonObject, "enableLogin");
        String userName = getStringOrNull(jsonObject, "userName");
        String password = getStringOrNull(jsonObject, "password");
        String loginUrl = getStringOrNull(jsonObject, "loginUrl");
        String userAgent = getStringOrNull(jsonObject, "userAgent");
        String href = getStringOrNull(jsonObject, "href");
        Account2 hPlus = new Account2(enableLogin, userName, password, loginUrl, userAgent, href);
        AppController.getInstance().getSettingsStore().setHplusUser(hPlus);
    }

    /**
     * Same pattern for the vtvPlayUser section, mapped into AppSettings.
     */
    public static void saveAccountUser(JSONObject jsonObject) {
        if(jsonObject == null) return;
        boolean enableLogin = getBooleanOrFalse(jsonObject, "enableLogin");
        String baseEmail = getStringOrNull(jsonObject, "baseEmail");
        String password = getStringOrNull(jsonObject, "password");
        String phone = getStringOrNull(jsonObject, "phone");
        String name = getStringOrNull(jsonObject, "name");
        String token = getStringOrNull(jsonObject, "token");

        AppSettings vtv = new AppSettings(enableLogin, baseEmail, password, phone, name, token);
        AppController.getInstance().getSettingsStore().setVtvPlayConfig(vtv);
    }

    /**
     * Returns content.link: the empty string when the object or its content object is missing, but
     * null when content exists without a link, so callers should check for both.
     */
    public static String getContentLink(JSONObject jsonObject) {
        String link = "";
        if(jsonObject == null) return link;
        JSONObject content = getObject(jsonObject, "content");
        if(content == null) return link;
        link = getStringOrNull(content, "link");
        return link;
    }
}
