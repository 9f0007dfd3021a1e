/*
 * Holds one client session: its id, times, hit count, timeout, optional per-application data and
 * the random secret that, joined to the hex id, forms the session cookie value. The manager builds
 * sessions through create, refreshes them with hit, and checks them with checkValid, which
 * invalidates an expired session so that isValid stays false from then on. A null secret marks the
 * session as invalidated, and invalidate also cleans up and drops the data. toJson and fromJson
 * write and restore the same fields for persistence, and login resolves the logged-in user through
 * the application's login manager, keeping only the user's id.
 */
package it.cynotix.jappsrv.impl;

import it.cynotix.jappsrv.AppServer;
import it.cynotix.jappsrv.Application;
import it.cynotix.jappsrv.Cookie;
import it.cynotix.jappsrv.Request;
import it.cynotix.jappsrv.Session;
import it.cynotix.jappsrv.SessionData;
import it.cynotix.jappsrv.login.LoginManager;
import it.cynotix.jappsrv.login.LoginUser;
import it.cynotix.json.JSonObj;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Pattern;

public class SessionImpl implements Session {


    SessionManagerImpl sessionManager;
    
    /* sessionCookie: <idHex>-<cookieSecret> ; chi vuole autenticarsi si passa il cookie sull'header */
    
    SessionData data = null;
    Application application = null;

    long id;
    long created;
    long lastHit;
    /**
     * Idle timeout in seconds, 15*60 = 900 by default; isValid multiplies it by 1000 to compare it
     * with millisecond times.
     */
    int timeOutSec = 15*60;
    /**
     * Starts at 1 so the request that creates the session counts as its first hit.
     */
    int hits = 1;
    
    /**
     * Random secret that authenticates the cookie; it becomes null once invalidate has run, which
     * makes isValid false for good.
     */
    Validate cookieValidate;

    /**
     * The constructor runs first, so a data supplier's init sees the session before its id and
     * times are set; the id then comes from the manager's counter and the secret is filled with
     * validateDataLen random bytes.
     */
    static SessionImpl create(SessionManagerImpl sessionManager) {

        SessionImpl s = new SessionImpl(sessionManager);

        s.id = sessionManager.createId();
        // created and lastHit start equal, so a new session expires timeOutSec after creation
        // unless it is hit.
        s.created = s.lastHit = System.currentTimeMillis();

        s.cookieValidate = s.new Validate();

        return s;
    }

    SessionImpl(SessionManagerImpl sessionManager) {
        this.sessionManager = sessionManager;
        this.application = sessionManager.application;

        // Each session gets its own data object from the manager's supplier; without a supplier,
        // data stays null and all data handling below is skipped.
        if(sessionManager.dataSessionSupplier != null) {
            data = sessionManager.dataSessionSupplier.get();
            data.init(this);
        }
    }

    public SessionData data() {
        return data;
    }

    public Application application() {
        return application;
    }


    public int getTimeOutSec() {
        return timeOutSec;
    }

    public void setTimeOutSec(int timeOutSec) {
        this.timeOutSec = timeOutSec;
    }

    public long id() {
        return id;
    }

    /**
     * Synchronized, like invalidate and checkValid, so a refresh and an expiry check on the same
     * session run one after the other.
     */
    synchronized void hit(long now) {
        this.lastHit = now;
        hits++;
    }

    void hit() {
        hit(System.currentTimeMillis());
    }

    /**
     * valido se hit entro timeOutSec 
     */
    public boolean isValid() {
        return isValid(System.currentTimeMillis());
    }

    /**
     * Valid only while not invalidated and while now is strictly before lastHit plus the timeout:
     * with lastHit 1,000,000 ms and 900 s, now 1,899,999 passes and 1,900,000 fails.
     */
    public boolean isValid(long now) {
        if(this.cookieValidate != null && now < lastHit + (((long)timeOutSec)*1000)) {
            return true;
        }
        return false;
    }

    /**
     * Cleanup runs once: a second call finds the secret null and does nothing.
     */
    public synchronized void invalidate() {
        if(this.cookieValidate != null) {
            if(this.data != null) {
                this.data.cleanUp();
                this.data = null;
            }
            this.cookieValidate = null;
        }
    }

    /**
     * Expired sessions are invalidated here as a side effect, so the caller's validity check also
     * releases their data.
     */
    synchronized boolean checkValid(long now) {
        boolean res = isValid(now);
        if(!res) {
            invalidate();
        }
        return res;
    }

    /**
     * sessionCookie è fatto in questo modo:
     * - sessionId in esadecimale
     * - '-' come separatore
     * - valido se uguale al valido contenuto nella sessione
     */
    public String sesCookieValue() {
        // Needs a live secret: after invalidate cookieValidate is null and this throws, so callers
        // check validity first. Example: id 26 gives "1a-" followed by the Base64 of the secret
        // bytes.
        return Long.toHexString(id)+cookieSep+this.cookieValidate.toBase64();
    }

    void fromJson(JSonObj json) {
        // All numeric fields must be present; a missing validate element keeps the fresh secret
        // made by create, and data is restored only when this session has a data object.
        this.id = json.getElem("id").asValue().longValue();
        this.created = json.getElem("created").asValue().longValue();
        this.lastHit = json.getElem("lastHit").asValue().longValue();
        this.hits = json.getElem("hits").asValue().intValue();
        this.timeOutSec = json.getElem("timeOutSec").asValue().intValue();
        if(json.getElem("validate") != null) {
            this.cookieValidate = new Validate(json.getElem("validate").asValue().stringValue());
        }
        if(this.data != null) {
            this.data.fromJSon(json.getElem("data").asObj());
        }
    }

    void toJson(JSonObj json) {
        json.add("id", id);
        json.add("created", created);
        json.add("lastHit", lastHit);
        json.add("hits", hits);
        json.add("timeOutSec", timeOutSec);
        if(this.cookieValidate != null) {
            String b64 = cookieValidate.toBase64();
            if(b64 != null) {
                json.add("validate", b64);
            }
        }
        // A failing data serializer is logged and only the data element is dropped, so the rest of
        // the session is still stored.
        if(this.data != null) {
            try {
                JSonObj jsonData = new JSonObj();
                this.data.toJSon(jsonData);
                json.add("data", jsonData);
            } catch(Exception e) {
                AppServer.log.warning("Session.toJson id=" + this.id, e);
            }
        }
        if(sessionManager.isUniqueUsersEnabled()) {
            JSonObj jsonUU = new JSonObj();
            json.add("uu", jsonUU);
        }
    }




    public long created() {
        return created;
    }

    public long lastHit() {
        return lastHit;
    }

    public long hits() {
        return hits;
    }

    private class Validate {
        byte [] data;


        Validate() {
            this.data = new byte[validateDataLen];
            sessionManager.nextBytes(this.data);
        }

        /**
         * recover da stringa
         */
        Validate(String base64) {
            // The MIME decoder accepts the line breaks that the MIME encoder may insert.
            this.data = Base64.getMimeDecoder().decode(base64);
        }

        /**
         * With the default 32 bytes the result is 44 characters, under the MIME 76-character line
         * limit, so no line break appears; the Base64 alphabet has no '-', which keeps the cookie
         * splittable into exactly two parts.
         */
        String toBase64() {
            return new String(Base64.getMimeEncoder().encode(data), StandardCharsets.UTF_8);
        }
    }

    private static final String cookieSep = "-";
    private static final String cookieSepPattern = Pattern.quote(cookieSep);

    /**
     * Returns -2 when the value does not split into exactly two parts and -1 when it cannot be
     * parsed, including a null cookie; otherwise the hex prefix, so "1a-..." gives 26. Callers
     * treat any negative result as no session.
     */
    public static long idFromCookie(String cookie) {
        try {
            String [] c = cookie.split(cookieSepPattern);

            if(c.length != 2) {
                return -2;
            }
            return Long.valueOf(c[0], 16);
        } catch(Exception e) {
            return -1;
        }
    }

    public static int validateDataLen = 32;

    @Override
    public String toString() {
        return "Session [id=" + id + ", created=" + created + ", lastHit=" + lastHit + ", timeOutSec=" + timeOutSec
                + ", hits=" + hits + "]";
    }


    /** login user info **/
    private int loginUserId = -1;

    /**
     * Looks the user up by the stored id on each call; the id is -1 until a login succeeds, and
     * then this returns null.
     */
    @Override
    public LoginUser loginUser() {
        LoginManager lm = application().loginManager();
        if(loginUserId >= 0) {
            return lm.userById(loginUserId);
        }
        return null;
    }
    
    /**
     * utente loggato tramite questo request
     * @param request
     * @return
     */
    @Override
    public LoginUser login(Request request) {
        LoginManager lm = application().loginManager();
        
        // A valid login token in the request takes priority and also sets the login cookie on the
        // response.
        LoginUser u = lm.checkLoginToken(request);
        if(u != null) {
            loginUserId = u.getId();

            Cookie c = lm.cookie(u.getId());
            request.addCookie(c);
        }
        
        // The login cookie is tried only when no user is known yet, from the token or an earlier
        // call; once set, the id is never cleared here.
        if(loginUserId < 0) {
            u = lm.fromCookieReq(request);
            if(u != null) {
                this.loginUserId = u.getId();
            }
        }
        
        return loginUser();
    }
    
}
