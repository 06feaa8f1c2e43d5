package com.welbefen.dy.doorbell.modle;

import java.io.Serializable;
import java.util.List;

/**
 * 账户类：登录、注册接口返回的 data
 */
public class Account implements Serializable {

	private int id;
	private String account;
	private String password;
	private String token;
	private String nickName;
	private String phone;
	private String email;
	private int sex;
	private String signature;
	private String imagePath;
	private int score;
	private int isSign;
	private int perfectNum;
	private int perfPoints;
	private int isActivityBodyguard;
	private int isActivityEmergencyHelp;
	private List<House> houseList;

	public int getId() {
		return id;
	}

	public String getAccount() {
		return account;
	}

	public String getPassword() {
		return password;
	}

	public String getToken() {
		return token;
	}

	public String getNickName() {
		return nickName;
	}

	public String getPhone() {
		return phone;
	}

	public String getEmail() {
		return email;
	}

	public int getSex() {
		return sex;
	}

	public String getSignature() {
		return signature;
	}

	public String getImagePath() {
		return imagePath;
	}

	public int getScore() {
		return score;
	}

	public int getIsSign() {
		return isSign;
	}

	public int getPerfectNum() {
		return perfectNum;
	}

	public int getPerfPoints() {
		return perfPoints;
	}

	public int getIsActivityBodyguard() {
		return isActivityBodyguard;
	}

	public int getIsActivityEmergencyHelp() {
		return isActivityEmergencyHelp;
	}

	public List<House> getHouseList() {
		return houseList;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public void setIsSign(int isSign) {
		this.isSign = isSign;
	}

	public void setPerfectNum(int perfectNum) {
		this.perfectNum = perfectNum;
	}

	public void setPerfPoints(int perfPoints) {
		this.perfPoints = perfPoints;
	}

	public void setIsActivityBodyguard(int isActivityBodyguard) {
		this.isActivityBodyguard = isActivityBodyguard;
	}

	public void setIsActivityEmergencyHelp(int isActivityEmergencyHelp) {
		this.isActivityEmergencyHelp = isActivityEmergencyHelp;
	}
}
