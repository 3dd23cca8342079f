/*
 * Read-only holder for the ten profile fields of a user, from realname to des, all strings that
 * start null; nothing here checks the format of postcode, email, phone or qq.
 */
package tsou.bean;

/**
 * Profile (User_Json).
 */
public class UserInfoBean {
	private String realname;
	private String postcode;
	private String sex;
	private String company;
	private String phone;
	private String email;
	private String address;
	private String qq;
	private String web;
	private String des;

	public String getRealname() {
		return realname;
	}

	public String getPostcode() {
		return postcode;
	}

	public String getSex() {
		return sex;
	}

	public String getCompany() {
		return company;
	}

	public String getPhone() {
		return phone;
	}

	public String getEmail() {
		return email;
	}

	public String getAddress() {
		return address;
	}

	public String getQq() {
		return qq;
	}

	public String getWeb() {
		return web;
	}

	public String getDes() {
		return des;
	}
}
