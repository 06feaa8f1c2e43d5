package com.welbefen.dy.doorbell.modle;

/**
 * 个人安保基本资料
 */
public class BaseInfo {

	private String name;
	private String sex;
	private String birth;
	private String bloodType;
	private String phone;
	private String address;
	private String provinceId;
	private String cityId;
	private String areaId;
	private String emergencyName;
	private String emergencyPhone;
	private String emergencyRelationship;
	private String hospital;
	private String doctor;
	private String doctorPhone;
	private int score;
	private int perfDegre;
	private int perfPoints;

	public String getName() {
		return name;
	}

	public String getSex() {
		return sex;
	}

	public String getBirth() {
		return birth;
	}

	public String getBloodType() {
		return bloodType;
	}

	public String getPhone() {
		return phone;
	}

	public String getAddress() {
		return address;
	}

	public String getProvinceId() {
		return provinceId;
	}

	public String getCityId() {
		return cityId;
	}

	public String getAreaId() {
		return areaId;
	}

	public String getEmergencyName() {
		return emergencyName;
	}

	public String getEmergencyPhone() {
		return emergencyPhone;
	}

	public String getEmergencyRelationship() {
		return emergencyRelationship;
	}

	public String getHospital() {
		return hospital;
	}

	public String getDoctor() {
		return doctor;
	}

	public String getDoctorPhone() {
		return doctorPhone;
	}

	public int getScore() {
		return score;
	}

	public int getPerfDegre() {
		return perfDegre;
	}

	public int getPerfPoints() {
		return perfPoints;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public void setBirth(String birth) {
		this.birth = birth;
	}

	public void setBloodType(String bloodType) {
		this.bloodType = bloodType;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setProvinceId(String provinceId) {
		this.provinceId = provinceId;
	}

	public void setCityId(String cityId) {
		this.cityId = cityId;
	}

	public void setAreaId(String areaId) {
		this.areaId = areaId;
	}

	public void setEmergencyName(String emergencyName) {
		this.emergencyName = emergencyName;
	}

	public void setEmergencyPhone(String emergencyPhone) {
		this.emergencyPhone = emergencyPhone;
	}

	public void setEmergencyRelationship(String emergencyRelationship) {
		this.emergencyRelationship = emergencyRelationship;
	}

	public void setHospital(String hospital) {
		this.hospital = hospital;
	}

	public void setDoctor(String doctor) {
		this.doctor = doctor;
	}
}
