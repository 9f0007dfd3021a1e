/*
 * Holds one user's contact, status and roles for a LoginManager, which assigns the id; only ACTIVE
 * users pass the manager's token checks.
 */
package it.cynotix.jappsrv.login;

import java.util.ArrayList;
import java.util.List;

public class LoginUser {
	private LoginManager manager;
	
	public static enum Status{
		ACTIVE,SUSPENDED,DELETED
	}
	
	public record Descr(String contact,Status status) {}
	
	private String contact;
	
	private Status status=Status.ACTIVE;
	
	private int id;
	
	private List<LoginRole> roles=new ArrayList<LoginRole>(2);
	
	LoginUser(LoginManager manager,int id,Descr descr){
		this.manager=manager;
		this.id=id;
		this.contact=descr.contact;
		this.status=descr.status;
	}
	
	public String getContact() {
		return contact;
	}
	
	public Status getStatus() {
		return status;
	}
	
	public int getId() {
		return id;
	}
	
	/**
	 * Roles come from the manager's registry, so hasRole's contains finds the same instance for
	 * the same id; adding a role twice stores it twice.
	 */
	public LoginUser addRole(String roleId) {
		roles.add(manager.getRole(roleId));
		return this;
	}
	
	public boolean hasRole(String roleId) {
		return roles.contains(manager.getRole(roleId));
	}

	@Override
	public String toString() {
		return "LoginUser [contact=" + contact + ", status=" + status + ", id=" + id + "]";
	}
	
	
}
