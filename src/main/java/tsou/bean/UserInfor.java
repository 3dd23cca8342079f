/*
 * Mutable form values gathered before registering: name, email, pw, pwAgain and phone. Nothing
 * here checks any field or compares pw with pwAgain, so whoever reads the form has to do that.
 */
package tsou.bean;

/**
 * Registration form, filled from the register panel.
 */
public class UserInfor {
	private String name;
	private String email;
	private String pw;
	private String pwAgain;
	private String phone;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPw() {
		return pw;
	}

	public void setPw(String pw) {
		this.pw = pw;
	}

	public String getPwAgain() {
		return pwAgain;
	}

	public void setPwAgain(String pwAgain) {
		this.pwAgain = pwAgain;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
}
