/*
 * Stores the signed-in user's session and profile, search history, location and push settings in
 * one private SharedPreferences file, through a shared instance created by getInstance. The outer
 * class is a thin facade: its methods forward to the inner DRARIRASharePreference, which owns the
 * key names, the defaults returned for missing keys and the synchronous commit of every write.
 * saveUserInfo fills the profile keys from a server user object and marks the session logged in.
 * logout sends a request through tuichu and then blanks those same keys and the token.
 */
package org.drarira.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.squareup.okhttp.Request;

import java.util.HashMap;
import java.util.Map;

import org.drarira.Bean.M_Bean;
import org.drarira.Bean.User_Info;

/**
 * SharedPreferences工具类
 */
public class DRARIRAConfig {
    /**
     * The inner preference class uses this to open the file, so it must be set before that class
     * is constructed.
     */
    private Context context;
    private DRARIRASharePreference mSharePreference;
    /**
     * Shared instance created lazily by getInstance; tuichu reads the token through this instance
     * rather than through the current object.
     */
    public static DRARIRAConfig drariraConfig;

    /**
     * The order of assignments matters: the inner class constructor reads context, so creating the
     * preference helper first would open the file with a null context.
     */
    public DRARIRAConfig(Context context){
        this.context = context;
        this.mSharePreference = new DRARIRASharePreference();
    }

    /**
     * Keeps the context given on the first call; later calls return the same instance and ignore
     * their argument.
     */
    public static  DRARIRAConfig getInstance(Context context){
        if (drariraConfig == null)
            drariraConfig = new DRARIRAConfig(context);
        return  drariraConfig;
    }


    /**
     * Exposes the underlying SharedPreferences so callers can read or write keys that are not
     * wrapped here.
     */
    public SharedPreferences getSharePreferences() {
        return mSharePreference.getSharePreferences();
    }


    public void saveToken(String token) {
        mSharePreference.setUserToken(token);
    }

    public String getToken() {
        return mSharePreference.getUserToken();
    }

    public void setIsLogin(boolean status) {
        mSharePreference.setLogin(status);
    }

    public boolean getIsLogin() {
        return mSharePreference.isLogin();
    }

    public  String getSearchRecords(){
        return mSharePreference.getSearchRecord();
    }

    public void saveSearchRecord(String searchRecord){
        mSharePreference .setSearchRecord(searchRecord);
    }

    public void deleteSearchRecord(){
        mSharePreference . deleteSearchRecord();
    }

    /**
     * Location is kept as a float, so a double coordinate loses precision when passed in, and a
     * value never saved reads back as 0.
     */
    public  void setLatitude(float Latitude){
        mSharePreference .setLatitude(Latitude);
    }

    public float getLatitude(){
        return mSharePreference .getLatitude();
    }

    public  void setLongitude(float Longitude){
        mSharePreference .setLongitude(Longitude);
    }

    public float getLongitude(){
        return mSharePreference .getLongitude();
    }

    /**
     * A city that was never saved reads back as "未知" rather than an empty string.
     */
    public  void saveCity(String City){mSharePreference.setCity(City);}

    public String getCity(){return mSharePreference.getCity();}

    /**
     * A device token that was never saved reads back as "xx", not an empty string, so an emptiness
     * check will not detect it.
     */
    public void saveDiviceToken(String token){
        mSharePreference.setDiviceToken(token);
    }

    public String getDiviceToken(){
        return  mSharePreference.getDiviceToken();
    }



    /**
     * This writes the same MobileNum key that saveUserInfo writes, so whichever call runs last
     * wins.
     */
    public void savePhoneNumber(String phonenumber){
        mSharePreference.setMobleNum(phonenumber);
    }


    public String getPhoneNumber(){
        return mSharePreference.getMobleNum();
    }


    public void saveUserId(String userid){
        mSharePreference.setUserId(userid);
    }


    public String getUserId(){
        return mSharePreference.getUserId();
    }

    public void setIsAuthed(boolean isAuthed){
        mSharePreference.setAuthed(isAuthed);
    }

    public boolean getIsAuthed(){
        return mSharePreference.isAuthed();
    }

    public  void saveHeadUrl(String URL){
        mSharePreference.setHeadUrl(URL);
    }

    public  String getHeadUrl(){
        return  mSharePreference.getHeadUrl();
    }

    public void saveUserName(String username){
        mSharePreference.setUserName(username);
    }

    public String getUserName(){
        return mSharePreference.getUserName();
    }

    public void saveUserAddress(String useraddress){
        mSharePreference.setUserAddress(useraddress);
    }

    public String getUserAddress(){
        return mSharePreference.getUserAddress();
    }

    public  String getUserSex () {return  mSharePreference.getUserSex();}

    public  void saveUserSex (String sex) {
        mSharePreference.setUserSex(sex);
    }

    public void setUserNickName(String nickname){
        mSharePreference.setUserNickName(nickname);
    }

    public String getUserNickName(){
        return mSharePreference.getUserNickName();
    }

    public String getPushStatus(){
        return mSharePreference.getPushStatus();
    }

    public void savePushStatus(String status){
        mSharePreference.setPushStatus(status);
    }

    /**
     * Writes the profile keys and sets the login flag, but leaves the token, user id and address
     * untouched; the token has to be stored separately with saveToken.
     */
    public  void saveUserInfo(User_Info user_info){
        mSharePreference.setUserName(user_info.getUname());
        mSharePreference.setHeadUrl(user_info.getUser_logo());
        mSharePreference.setUserNickName(user_info.getNickname());
        // Only the exact string "1" marks the user as verified; anything else, such as "0" or "",
        // stores false.
        if (user_info.getId_authed().equals("1"))
            mSharePreference.setAuthed(true);
        else
            mSharePreference.setAuthed(false);
        // Maps the sex code to display text: "1" becomes 男, and any other value, including "2" or
        // "", becomes 女. The stored value is therefore never the raw code.
        if (user_info.getSex().equals("1"))
            mSharePreference.setUserSex("男");
        else
            mSharePreference.setUserSex("女");
        mSharePreference.setMobleNum(user_info.getMobile());
        mSharePreference.setLogin(true);
        // The push status is stored as the raw string from the server, with no mapping.
        mSharePreference.setPushStatus(user_info.getIspush());
    }


    /**
     * Calls tuichu first because tuichu reads the stored token while building its request, and
     * blanking the token first would send an empty one. The user id, address, search record,
     * location, city and device token are not cleared here.
     */
    public  void logout(){
        tuichu();
        mSharePreference.setUserName("");
        mSharePreference.setHeadUrl("");
        mSharePreference.setUserNickName("");
        mSharePreference.setAuthed(false);
        mSharePreference.setUserSex("");
        mSharePreference.setMobleNum("");
        mSharePreference.setLogin(false);
        mSharePreference.setPushStatus("");
        mSharePreference.setUserToken("");
    }


    /**
     * Posts the current token and the ccserm value asynchronously and ignores both the response
     * and any error, so the caller neither waits for nor learns the outcome. It reads the token
     * through the static instance, so getInstance must already have created that instance.
     */
    public void tuichu(){
        Map<String,String> params = new HashMap<String,String>();
        params.put("token",drariraConfig.getToken());
        params.put("ccserm", ConstantValues.CCSERM);
        OkHttpClientManager.postAsyn(ConstantValues.USER_LANLON, params, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
            @Override
            public void onError(Request request, Exception e) {
            }

            @Override
            public void onResponse(M_Bean<String> stringM_bean) {

            }
        });
    }


    /**
     * This is a non-static inner class, so it can only be created through an outer instance, and
     * it reads that instance's context.
     */
    public class DRARIRASharePreference {
        /**
         * Name of the preferences file; changing it would make previously stored values
         * unreachable.
         */
        public static final String KEY_SHAREDPREFERENCES = "DRARIRAConfig";//文件名
        public static final String SEARCH_RECORD = "searchRecord"; //搜索记录
        public static final String USER_TOKEN = "user_token";//存储用户的登录凭证
        public static final String USER_NAME = "user_name";
        public static final String USER_ID = "user_id";
        public static final String USER_MOBLE_NUM = "MobileNum";
        /**
         * This key and the authority type key have accessors only on the inner class, and the
         * outer facade does not forward them.
         */
        public static final String USER_MOBLE_NUM_OTHER = "MobileNum_Other";
        public static final String USER_AUTHORITY_TYPE = "AuthorityType";
        public static final String IS_LOGIN = "isLogin";
        public static final String IS_AUTHED = "isAuth";
        public static final String USER_LATITUTE = "Latitude";
        public static final String USER_LONGITUDE = "Longitude";
        public static final String USER_CITY = "City";
        public static final String DIVICE_TOKEN = "Divice_Token";
        public static final String HEAD_URL = "Head_Url";
        public static final String USER_ADDRESS = "User_Address";
        public static final String USER_NICK_NAME = "user_nick_name";
        public static final String USER_SEX = "User_Sex";
        public static final String PUSH_STATUS = "Push_Staus";


        private SharedPreferences sharePreferences;

        public DRARIRASharePreference() {
            super();
            // MODE_PRIVATE keeps the file readable only by this app.
            sharePreferences = context.getSharedPreferences(KEY_SHAREDPREFERENCES,Context.MODE_PRIVATE);
        }

        public SharedPreferences getSharePreferences() {
            return sharePreferences;
        }

        public void setSearchRecord(String searchRecord) {
            // commit writes synchronously on the calling thread and returns a success flag, which
            // every setter in this class discards.
            sharePreferences.edit()
                    .putString(SEARCH_RECORD, searchRecord).commit();
        }

        public String getSearchRecord() {
            return sharePreferences.getString(SEARCH_RECORD,"");
        }
        /**
         * Clears the record by writing an empty string rather than removing the key, so the getter
         * returns "" in either case.
         */
        public void deleteSearchRecord() {
            sharePreferences.edit()
                    .putString(SEARCH_RECORD, "").commit();
        }

        public void setLogin(boolean isLogin) {
            sharePreferences.edit()
                    .putBoolean(IS_LOGIN, isLogin).commit();
        }

        /**
         * With no key saved, as on a fresh install, this reads as logged out.
         */
        public boolean isLogin() {
            return sharePreferences.getBoolean(IS_LOGIN, false);
        }

        public void setUserToken(String token){
            sharePreferences.edit()
                    .putString(USER_TOKEN, token).commit();
        }

        public  String getUserToken(){
            return sharePreferences.getString(USER_TOKEN, "");
        }

        public void setUserName(String username){
            sharePreferences.edit().putString(USER_NAME,username).commit();
        }

        public String getUserName(){
            return sharePreferences.getString(USER_NAME,"");
        }

        public void setUserId(String userid){
            sharePreferences.edit().putString(USER_ID,userid).commit();
        }

        public String getUserId(){
            return sharePreferences.getString(USER_ID,"");
        }

        public void setMobleNum(String MobleNum){
            sharePreferences.edit().putString(USER_MOBLE_NUM,MobleNum).commit();
        }


        public String getMobleNum(){
            return sharePreferences.getString(USER_MOBLE_NUM,"");
        }
        public void setMobleNumOther(String MobleNum_other){ sharePreferences.edit().putString(USER_MOBLE_NUM_OTHER,MobleNum_other).commit(); }

        public String getMobleNumOther(){
            return sharePreferences.getString(USER_MOBLE_NUM_OTHER,"");
        }

        public void setAuthorityType(int type){
            sharePreferences.edit().putInt(USER_AUTHORITY_TYPE, type).commit();
        }

        public int getAuthorityType(){
            // Returns 1 when no authority type has been saved.
            return sharePreferences.getInt(USER_AUTHORITY_TYPE,1);
        }

        public void setLatitude(float latitude){
            sharePreferences.edit().putFloat(USER_LATITUTE,latitude).commit();
        }

        public float getLatitude(){
            return sharePreferences.getFloat(USER_LATITUTE,0);
        }

        public void setLongitude(float longitude){
            sharePreferences.edit().putFloat(USER_LONGITUDE,longitude).commit();
        }

        public float getLongitude(){
            return sharePreferences.getFloat(USER_LONGITUDE,0);
        }

        public void setCity(String City){
            sharePreferences.edit().putString(USER_CITY, City).commit();
        }

        public String getCity(){
            return sharePreferences.getString(USER_CITY,"未知");
        }

        public void setDiviceToken(String DiviceToken){
            sharePreferences.edit().putString(DIVICE_TOKEN,DiviceToken).commit();
        }

        public String getDiviceToken(){
            return sharePreferences.getString(DIVICE_TOKEN,"xx");
        }

        public void setAuthed(boolean isAuthed){
            sharePreferences.edit().putBoolean(IS_AUTHED,isAuthed).commit();
        }

        public boolean isAuthed(){
            return  sharePreferences.getBoolean(IS_AUTHED,false);
        }

        public  void setHeadUrl(String URL){
            sharePreferences.edit().putString(HEAD_URL,URL).commit();
        }

        public  String getHeadUrl(){
            return  sharePreferences.getString(HEAD_URL,"");
        }

        public void setUserAddress(String useraddress){
            sharePreferences.edit().putString(USER_ADDRESS,useraddress).commit();
        }

        public String getUserAddress(){
            return sharePreferences.getString(USER_ADDRESS,"");
        }

        public  void setUserNickName(String nickName){
            sharePreferences.edit().putString(USER_NICK_NAME,nickName).commit();
        }

        public String getUserNickName(){
            return  sharePreferences.getString(USER_NICK_NAME,"");
        }

        public  void setUserSex (String sex) {
            sharePreferences.edit().putString(USER_SEX,sex).commit();
        }

        public  String getUserSex () {return  sharePreferences.getString(USER_SEX,"");}

        public void setPushStatus(String status){
            sharePreferences.edit().putString(PUSH_STATUS,status).commit();
        }

        public String getPushStatus(){
            return sharePreferences.getString(PUSH_STATUS,"");
        }
    }

}
