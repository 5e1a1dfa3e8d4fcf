/*
 * Mutable holder for one user's profile, device details, location and account counters, with a
 * static slot for a shared instance. Most setters and getters map one to one onto a field, but a
 * few use other names, such as setVip and getVip for isVip. Nothing checks values or keeps related
 * fields in step, so gender and sexId, or coins and gold, can disagree.
 */
package app.lib.core.user;

public class UserBean {

	/**
	 * Starts null until initInstance, or other code, assigns it.
	 */
	public static UserBean instance;
	
	/**
	 * These identity and text fields start as empty strings, while later string fields such as
	 * avator and mobile start null, and toString prints null for those until they are set.
	 */
	public String uuId = "";
	public String userId = "";
	public String nickName = "";
	public String userSign = "";//个人签名
	public String hashKey = "";
	public String iconName = "";//头像标题
	public String avator;
	public String mobile;
	public boolean gender;
	public int sexId;
	public int age;//年龄
	public String address;
	public String os;
	public String osVersion;
	public String deviceName;
	public String screenW;
	public String screenH;
	public String myAddr;
	/**
	 * Starts with a fixed non-empty value, unlike the empty identifiers above.
	 */
	public String linkId = "1234";
	public int level=0;//用户等级
	public int netType=0;//用户所用网络
	public int isPush=0;//是否推送
	public int is4g=0;//是否4G环境
	public int isVip=0;//帐户是否vip
	public int coins= 0;//金币
	public int gold = 0;//金币 (num_gold)
	public int rank = 0;//今日排名
	public int points =0;//积分

	public int cycle = 0; //通勤周期
	/**
	 * Defaults to the string no, which getPayState returns unchanged.
	 */
	public String payState = "no";//充值类型
	public float distance = 0;//距离
	public int score = 0;//我的分数

	public String remark;
	public String startAdUrl;
	public String startAdUrlGo;
	public String idNumber;
	public String ssoId = "";
	public boolean cDetailSwitch = false;

	/**
	 * Coordinates are kept as decimal text, not numbers, and both start as the string 0.
	 */
	public String lat = "0";
	public String lng = "0";

	public void setLevel(int level) {
		this.level = level;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}



	public void setDistance(float distance) {
		this.distance = distance;
	}


	/**
	 * Stores the given int in isVip unchanged; no range is enforced.
	 */
	public void setVip(int vip){
		this.isVip =vip;
	}

	public void setCycle(int cycle) {
		this.cycle = cycle;
	}
	public void setNetType(int netType) {
		this.netType = netType;
	}

	

	

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public void setScreenH(String screenH) {
		this.screenH = screenH;
	}

	public void setScreenW(String screenW) {
		this.screenW = screenW;
	}

	public void setSexId(int sexId) {
		this.sexId = sexId;
	}

	public void setSsoId(String ssoId) {
		this.ssoId = ssoId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	

	public void setUuId(String uuId) {
		this.uuId = uuId;
	}
	
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public void setPoints(int points) {
		this.points = points;
	}
	public String getAvator() {
		return avator;
	}

	public String getPayState() {
		return payState;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public int getCoins() {
		return coins;
	}
	

	public int getRank() {
		return rank;
	}

	public float getDistance() {
		return distance;
	}
	public int getVip() {
		return isVip;
	}

	public int getCycle() {
		return cycle;
	}
	
	public int getNetType() {
		return netType;
	}

	

	public int getLevel() {
		return level;
	}

	public String getNickName() {
		return nickName;
	}

	public String getOs() {
		return os;
	}

	public String getOsVersion() {
		return osVersion;
	}
	public int getScore() {
		return score;
	}
	public String getScreenH() {
		return screenH;
	}

	public String getScreenW() {
		return screenW;
	}

	public String getSsoId() {
		return ssoId;
	}

	public String getUserId() {
		return userId;
	}

	

	public String getUuId() {
		return uuId;
	}
	
	public String getRemark() {
		return remark;
	}
	
	public int getPoints() {
		return points;
	}
	/**
	 * Replaces the shared static instance with a new bean holding default values. Because this is
	 * an instance method, it needs an existing bean to be called on, and none of that bean's
	 * fields carry over.
	 */
	public  void initInstance() {
		instance = new UserBean();
	}

	
	
	public void setAvator(String avator) {
		this.avator = avator;
	}

	public void setPayState(String payState) {
		this.payState = payState;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setCoins(int coins) {
		this.coins = coins;
	}

	/**
	 * Changes only gold; coins stays as it is, and gold has no getter.
	 */
	public void setGold(int gold) {
		this.gold = gold;
	}

	/**
	 * Lists most fields but leaves out level, netType, coins, gold, rank, points, cycle, payState,
	 * distance and remark; string fields that were never set print as null.
	 */
	@Override
	public String toString() {
		return "UserBean{" +
				"uuId='" + uuId + '\'' +
				", userId='" + userId + '\'' +
				", nickName='" + nickName + '\'' +
				", userSign='" + userSign + '\'' +
				", hashKey='" + hashKey + '\'' +
				", iconName='" + iconName + '\'' +
				", avator='" + avator + '\'' +
				", mobile='" + mobile + '\'' +
				", gender=" + gender +
				", sex_id=" + sexId +
				", age=" + age +
				", address='" + address + '\'' +
				", os='" + os + '\'' +
				", os_version='" + osVersion + '\'' +
				", device_name='" + deviceName + '\'' +
				", screen_w='" + screenW + '\'' +
				", screen_h='" + screenH + '\'' +
				", myaddr='" + myAddr + '\'' +
				", linkid='" + linkId + '\'' +
				", score='" + score + '\'' +
				", is_push=" + isPush +
				", is_4g=" + is4g +
				", is_vip=" + isVip +
				", start_ad_url='" + startAdUrl + '\'' +
				", start_ad_urlgo='" + startAdUrlGo + '\'' +
				", idnumber='" + idNumber + '\'' +
				", sso_id=" + ssoId +
				", cDetailSwitch=" + cDetailSwitch +
				", Lat='" + lat + '\'' +
				", Lng='" + lng + '\'' +
				'}';
	}
}
