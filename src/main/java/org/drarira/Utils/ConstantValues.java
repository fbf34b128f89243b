/*
 * Collects the server endpoint addresses and one fixed request value used by the app's network
 * calls. Almost every endpoint is a path appended to the shared URL_HEAD prefix, so changing that
 * prefix moves all of them at once. The two identity lookups at the end spell out their full
 * address and do not follow it.
 */
package org.drarira.Utils;

public class ConstantValues {
	/**
	 * Sent as the ccserm parameter alongside the token in DRARIRAConfig.tuichu.
	 */
	public static final String CCSERM = "CCSERM_PLACEHOLDER";

	/*****************************头URl**********************************/
	public static final String URL_HEAD = "https://203.0.113.10/index.php/";



	/*** 获取验证码 */
	public static final String GET_CODE = URL_HEAD+"Api/Public/getCode";
	/***注册 */
	public static final String REGISTER = URL_HEAD+"Api/Userinfo/register";
	/***找回密码 */
	public static final String FIND_PWD = URL_HEAD+"Api/Userinfo/findPwd";
	/***用户登录 */
	public static final String USER_LOGIN = URL_HEAD+"Api/Userinfo/login";
	/*** 用户信息*/
	public static final String USER_INFO = URL_HEAD+"Api/Userinfo/userMessage";

	/*** 地址传递*/
	public static final String ADDRESS = URL_HEAD+"Api/Userinfo/address";

	/*** 地址经纬度传递*/
	public static final String USER_LANLON = URL_HEAD+"Api/Userinfo/userLonLat";

	/*** 用户设定*/
	public static final String USER_SET = URL_HEAD+"Api/Userinfo/userSet";

	/***身份证认证*/
	public static final String ID_APPROVW = URL_HEAD+"Api/Userinfo/idApprove";

	/***修改用户信息*/
	public static final String CHANGE_USER = URL_HEAD+"Api/Userinfo/alterUserm";

	/***修改手机号*/
	public static final String Change_Phone = URL_HEAD+"Api/Userinfo/revisemobile";

	/*** 首页新闻列表*/
	public static final String NewsList = URL_HEAD + "Api/News/newsList";

	public static final String ChildrenList = URL_HEAD + "Api/Family/chldList";

	public static final String UPDATE = URL_HEAD + "Api/Update/autoupdate";

	public static final String GET_TIME = URL_HEAD+"Api/Userinfo/gettime";

	public static final String ChildrenDetial = URL_HEAD + "Api/Family/chldMessage";

	public static final String SendAlert = URL_HEAD + "Api/Family/childmessage";

	public static final String AllAlertList = URL_HEAD + "Api/Warning/warningList";

	public static final String AlertDetil = URL_HEAD + "Api/Warning/singleWarning";

	public static final String ChangeAlert = URL_HEAD + "Api/Warning/alterwarning";

	/**
	 * FollowAlert and FocusAlert below hold the same path, so either name reaches the same
	 * endpoint.
	 */
	public static final String FollowAlert = URL_HEAD + "Api/Warning/focusWarning";
	
	public static final String ReplyAlert = URL_HEAD + "Api/Warning/replyWarning";
	
	public static final String CloseAlert = URL_HEAD + "Api/Warning/closewarning";

	public static final String FocusAlert = URL_HEAD + "Api/Warning/focusWarning";

	public static final String MyWarnList = URL_HEAD + "Api/Warning/myRWarningList";

	public static final String MyFocusWarnList = URL_HEAD + "Api/Warning/focusWarningList";

	public static final String AlertClue = URL_HEAD + "Api/Warning/replyWlist";

	public static final String MySendAlert = URL_HEAD + "Api/Warning/myWarning";
	
	public static final String DeleteChildren = URL_HEAD +  "Api/Family/delChld";

	public static final String GetProtecter =  URL_HEAD + "Api/Warning/roundGuardian";
	public static final String DelCustody = URL_HEAD + "Api/Family/delCustody";
	public static final String MoveCustody = URL_HEAD + "Api/Family/moveCustody";
	public static final String ToCustody = URL_HEAD + "Api/Family/isInviteY";


	//NFC获取身份证信息
	public static final String ID_BY_NFC = "https://203.0.113.10/index.php/Api/Eid/EID0201002";
	/**
	 * Like the NFC entry above, this is written as a full address instead of URL_HEAD plus a path,
	 * so it must be edited separately if the host changes.
	 */
	public static final String ID_BY_SCAN = "https://203.0.113.10/index.php/Api/Eid/EID0202003";



}
