/*
 * Issues and checks login tokens for an in-memory list of users, where each user's id is its
 * position in the list. A token carries the user id, its issue time in hex seconds, and a check
 * derived from both plus the configured secret. It arrives either as a query parameter, accepted
 * for 3 days, or as a cookie, accepted for 90. Both paths go through checkLoginCommon, which
 * returns null and logs a warning on any failed step.
 */
package it.cynotix.jappsrv.login;

import it.cynotix.jappsrv.Cookie;
import it.cynotix.jappsrv.Request;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class LoginManager {
	private Conf config;
	
	public record LoginDispatch(String contact,String uri){};
	/**
	 * addUser appends with an id equal to the current size, and no method here removes entries, so
	 * a user's id stays its index.
	 */
	private List<LoginUser> users=new ArrayList<>();
	
	/*
	 * Token format:
	 * id_UID_tstamp_check
	 * 
	 *  id: instance id 
	 *  UID: id simple utente
	 *  tstamp: time stamp del token in secondi epoch, esadecimale
	 *  check: hex dei byte 10..21 di sha256(UID+tstamp+secret)
	 * 
	 * 
	 */
	private final static char TOKEN_DELIMITER='_';
	/**
	 * getRole keeps one LoginRole per id here, and LoginUser.hasRole relies on this to match roles
	 * with contains.
	 */
	private final Map<String,LoginRole> registerdRoles=new HashMap<>();
	
	private final static Duration TOKEN_EXPIRE=Duration.ofDays(3);
		
	/**
	 * Serves both as the cookie's Max-Age and as the oldest cookie token that fromCookieReq
	 * accepts.
	 */
	private final static Duration COOKIE_EXPIRE=Duration.ofDays(90);
	
	private String loginPageUri=null;
	
	Logger log;
		
	/**
	 * With config.id "app" these names are "app_login", "app_req" and "login_app".
	 */
	public String loginParamName(){
		return config.id+"_login";
	}
	
	public String loginReqParamName(){
		return config.id+"_req";
	}
	
	public String cookieName() {
		return "login_"+config.id;
	}
	
	private LoginManager(Conf config) {
		this.config=config;
		log=Logger.getLogger(getClass().getName()+"."+config.id);
		log.info("LoginManager build config.id="+config.id);
	}
	
	
	/**
	 * Synchronized so that two concurrent adds never share an id; for example, the third user
	 * added gets id 2.
	 */
	public synchronized LoginUser addUser(LoginUser.Descr descr) {
		LoginUser u=new LoginUser(this,users.size(),descr);
		users.add(u);
		return u;
	}
	
	public synchronized LoginUser userById(int id) {
		if (id<0 || id>=users.size()) return null;
		return users.get(id);
	}
	
	/**
	 * The match ignores case; if contacts are duplicated, the earliest user added wins.
	 */
	public synchronized LoginUser userByContact(String name) {
		for(LoginUser lu:users) {
			if (lu.getContact().equalsIgnoreCase(name)) {
				return lu;
			}
		}
		return null;
	}
	
	public synchronized List<LoginUser> users(){
		return users;
	}
	
	/**
	 * Each call issues a new token stamped with the current time; path "/" sends the cookie with
	 * every request to the site.
	 */
	public Cookie cookie(int uid) {
		Cookie c=new Cookie(cookieName(),token(uid).str());
		c.setMaxAge((int) COOKIE_EXPIRE.toSeconds());
		c.setPath("/");
		return c;
	}
	
	
	/**
	 * The checks run in order: parse, check value, age, user, status. A non-null but malformed
	 * string throws from the Token parser rather than returning null.
	 */
	private LoginUser checkLoginCommon(String tokenStr,Duration expire) {
		if (tokenStr==null) return null;
		
		Token lt=token(tokenStr);
		if (lt==null ||  !lt.isValid()) {
			log.warning("LoginManager not valid uriToken="+tokenStr);
			return null;
		}
		
		// A token time in the future, never issued here, fails too: the check hashes the uid and
		// the time with no separator, so digits moved from the uid to the time keep it valid.
		Duration tokenAge=Duration.between(lt.getTime(),Instant.now());
		if (tokenAge.isNegative() || tokenAge.compareTo(expire)>0) {
			log.warning("LoginManager valid token expired="+lt+" expire="+expire);
			return null;
		}
		
		LoginUser u=userById(lt.getUid());
		if (u==null) {
			log.warning("LoginManager no user for uid="+lt.getUid());
			return null;
			
		}
		
		if (u.getStatus()!=LoginUser.Status.ACTIVE) {
			log.warning("LoginManager invalid status for u="+u);
			return null;
		}
		return u;
	}
	
	public LoginUser checkLoginToken(Request request) {
		
		// When the request names a contact here, a fresh auto-login URI is logged for each user
		// whose contact matches exactly, case included; this never changes the result.
		String userName=request.getParameter(loginReqParamName());
		if (userName!=null) {
			// The user list is read under the lock that the synchronized methods take.
			synchronized (this) {
				for(LoginUser lu:users) {
					if (lu.getContact().equals(userName)) {
						log.warning("LoginManager login token u="+lu.getId()+" "+lu.getContact()+" "+autoLoginUri(lu.getId()));
					}
				}
			}
		}
		
		String uriToken=request.getParameter(loginParamName());
		if (uriToken==null) return null;
		
		return checkLoginCommon(uriToken,TOKEN_EXPIRE);
	}
	

	public LoginUser fromCookieReq(Request request) {
		Cookie c=request.getCookie(cookieName());
		if (c==null) return null;
		
		return checkLoginCommon(c.getValue(),COOKIE_EXPIRE);
	}

	
	public Token token(int uid) {
		return new Token(uid);
	}
	
	public Token token(String tokenStr) {
		return new Token(tokenStr);
	}
	
	/**
	 * For id "app" and uid 5 this yields "app_login=app_5_", then the hex time, an underscore and
	 * 24 hex check characters.
	 */
	public String autoLoginParam(int uid) {
		return loginParamName()+"="+token(uid).str();
	}
	
	public String autoLoginUri(int uid) {
		return "?"+autoLoginParam(uid);
	}
	
	/**
	 * The uid must belong to an existing user, since the result of userById is used without a null
	 * test.
	 */
	public LoginDispatch getDispatch(int uid) {
		LoginUser lu=userById(uid);
		return new LoginDispatch(lu.getContact(),autoLoginParam(uid));
	}
	
	public void logTokens() {
		log.info(LoginManager.class.getSimpleName()+" loginParamName="+loginParamName());
		for(LoginUser u:users) {
			log.info("u="+u.getId()+" "+u.getContact()+" "+autoLoginUri(u.getId()));
		}
	}
	
	
	/**
	 * The first request for an id creates the role; holding the map's lock keeps two threads from
	 * creating two instances.
	 */
	public LoginRole getRole(String id) {
		synchronized (registerdRoles) {
			LoginRole res=registerdRoles.get(id);
			if (res==null) {
				res=new LoginRole(id);
				registerdRoles.put(id,res);
			}
			return res;
		}
	}
	
	public class Token{
		int uid=-1;
		Instant time=null;
		String check;
		
		Token(int uid){
			this.uid=uid;
			time=Instant.now();
			check=computeCheck(uid,time);
		}
		
		Token(String tokenStr) {
			// Fields are taken from parts 1 to 3; fewer than four parts or non-numeric fields
			// throw.
			String[] parts=tokenStr.split(Pattern.quote(String.valueOf(TOKEN_DELIMITER)));
			uid=Integer.parseInt(parts[1]);		
			// The time comes back in whole seconds, matching the seconds that computeCheck hashes
			// when the token is made.
			time=Instant.ofEpochSecond(Long.parseLong(parts[2],16));
			check=parts[3];
		}
		
		public boolean isValid() {
			// This is a plain string comparison, so the check must be in the lowercase hex that
			// encodeHex produces.
			return check.equals(computeCheck(uid,time));			
		}
		
		String computeCheck(int uid,Instant time) {
			// Hashes the decimal uid, the lowercase hex seconds and the secret back to back; uid 7
			// at hex time "1a2b" hashes "71a2b" followed by the secret.
			byte[] buf=byteMerge(String.valueOf(uid).getBytes(StandardCharsets.UTF_8),
					Long.toHexString(time.getEpochSecond()).getBytes(StandardCharsets.UTF_8));
			buf=byteMerge(buf,config.secret);
			byte[] sha=sha256compute(buf);
			// Takes twelve bytes from offset 10 of the 32-byte digest, giving 24 hex characters.
			byte[] check=byteRange(sha,5*2,6*2);
			return encodeHex(check);
		}
		
		public String str() {
			StringBuilder token=new StringBuilder(128);
			token.append(config.id);
			token.append(TOKEN_DELIMITER);
			token.append(uid);
			token.append(TOKEN_DELIMITER);
			String timeStr=Long.toHexString(time.getEpochSecond());
			token.append(timeStr);
			token.append(TOKEN_DELIMITER);
			token.append(check);
			return token.toString();
		}

		public int getUid() {
			return uid;
		}

		public Instant getTime() {
			return time;
		}

		@Override
		public String toString() {
			return "Token [uid=" + uid + ", time=" + time + ", valid=" + isValid() + ", check=" + check + "]";
		}
		
	}
	
	public final static Conf builder(String id,byte[] secret) {
		return new Conf(id,secret);
	}
	
	public final static class Conf {
		private byte[] secret="dummy".getBytes();
		
		private String id="def";
		
		public Conf(String id,byte[] secret) {
			this.secret=secret;
			this.id=id;
		}
		
		public LoginManager build() {
			return new LoginManager(this);
		}
	}
	
	private static byte[] byteMerge(byte[] a,byte[] b) {
		int lena=(a==null)?0:a.length;
		int lenb=(b==null)?0:b.length;
		byte[] res=new byte[lena+lenb];
		if (lena>0) System.arraycopy(a,0,res,0,lena);
		if (lenb>0) System.arraycopy(b,0,res,lena,lenb);
		return res;
	}
	
	public static byte[] byteRange(byte[] b,int pos,int len) {
		if (b==null) throw new NullPointerException("b==null");
		if (pos<0) throw new IllegalArgumentException("pos<0 pos="+pos);
		if (len<0) throw new IllegalArgumentException("len<0 len="+len);
		if ((pos+len)>b.length) throw new ArrayIndexOutOfBoundsException("pos+len>b.length pos="+pos+" len="+len+" b.length="+b.length);
		
		byte[] res=new byte[len];
		System.arraycopy(b,pos,res,0,len);
		return res;
	}
	
	/**
	 * A new digest is made on each call, so calls share no state across threads; every Java
	 * platform must provide SHA-256, so the catch is not expected to run.
	 */
	public static byte[] sha256compute(byte[] data,int offset,int len) {
		try {
			MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
			sha256.reset();
			sha256.update(data,offset,len);
			return sha256.digest();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static byte[] sha256compute(byte[] data) {
		return sha256compute(data,0,data.length);
	}
	
	public static String encodeHex(byte[] bytes) {
		if (bytes==null) return ""; 
		
		StringBuilder resStr=new StringBuilder(bytes.length*2);
		for (byte b : bytes) {
			// %x formats a Byte as unsigned 8 bits, so -1 gives "000000ff" and 10 gives
			// "0000000a"; only the last two characters are kept.
			String tmp=String.format("%08x", b);
			resStr.append(tmp.substring(6));
		}
		return resStr.toString();
	}

	public String getLoginPageUri() {
		return loginPageUri;
	}

	public void setLoginPageUri(String loginPageUri) {
		this.loginPageUri = loginPageUri;
	}


	
}
