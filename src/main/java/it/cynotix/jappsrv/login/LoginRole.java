package it.cynotix.jappsrv.login;

/**
 * A role a user may hold; LoginManager keeps one instance per id, so roles compare by identity.
 */
public class LoginRole {
	private String id;

	/**
	 * Package-private, so only code in the login package creates roles.
	 */
	LoginRole(String id) {
		this.id = id;
	}
}
