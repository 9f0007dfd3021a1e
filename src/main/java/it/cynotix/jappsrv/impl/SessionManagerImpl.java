/*
 * Keeps the sessions of one application in memory, finds a session from the session cookie of a
 * request, and creates, registers and cookies a new one when none matches. Lookups binary-search a
 * list kept in ascending id order and guarded by sessionsMutex; register adds new sessions and
 * sometimes purges expired ones. Session secrets come from a shared SecureRandom and ids come from
 * a counter. When a database path is set, sessions are loaded from that JSON file at once and the
 * file is renamed with a .done suffix; shutdown writes the still valid sessions back to the same
 * path.
 */
package it.cynotix.jappsrv.impl;

import it.cynotix.jappsrv.AppServer;
import it.cynotix.jappsrv.Application;
import it.cynotix.jappsrv.Cookie;
import it.cynotix.jappsrv.Request;
import it.cynotix.jappsrv.Session;
import it.cynotix.jappsrv.SessionData;
import it.cynotix.jappsrv.SessionManager;
import it.cynotix.json.JSonArray;
import it.cynotix.json.JSonExplorer;
import it.cynotix.json.JSonFormatter;
import it.cynotix.json.JSonObj;
import it.cynotix.json.JSonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.logging.Level;

/**
 *
 * gestore di sessioni
 * 
 * METODO 1:
 * sessionCookie: <idHex>-<cookieSecret> ; chi vuole autenticarsi si passa il cookie sull'header
 * 
 */
public class SessionManagerImpl implements SessionManager {

    Application application = null;
    
    /**
     * Counter for session ids. It starts from a value computed from the current time in seconds,
     * and each createId returns it and adds one, so later ids are larger.
     */
    private AtomicLong idBase;
    /**
     * Kept sorted by ascending id because getSessionByIdSearch binary-searches it. Reads and
     * writes go through sessionsMutex, and register may replace the list object.
     */
    private List<SessionImpl> sessions = new ArrayList<>(128);

    private final Object sessionsMutex = new Object();
    
    /**
     * Static, so each new manager replaces the generator that every manager's nextBytes uses.
     */
    private static SecureRandom sr;

    private String sessionsDbPath = null;
    
    /**
     * Read by each SessionImpl constructor; it must be set before sessions are created or loaded,
     * or those sessions carry no data.
     */
    Supplier<SessionData> dataSessionSupplier = null;
    
    // password corrente in posizione 0
    private List<String> uniqueUIsersPasswords;
    private String sessionCookieName;
    private String uuCookieName;

    SessionManagerImpl(Application application) {
        this.application = application;

        this.uniqueUIsersPasswords = null;
        
        this.idBase = new AtomicLong(System.currentTimeMillis()/1000 % 9876543210L * 47210);

        sr = new SecureRandom();
        
        // Cookie names include the application id, so each application id gets its own cookie
        // names.
        this.sessionCookieName = "ses_" + application.getAppId();
        this.uuCookieName = "uu_" + application.getAppId();
    }

    long createId() {
        return idBase.getAndIncrement();
    }
    
    /**
     * Loads immediately, so setSessionDataSupplier must be called before this for restored
     * sessions to get their data back.
     */
    public void setSessionsDbPath(String sessionsDbPath) {
        this.sessionsDbPath = sessionsDbPath;
        loadSessionsJson();
    }
    
    
    /**
     * inizializza e definisce le password per l'accesso ai controlli di
     * uniqueness della sessione.
     * 
     * @param passwords
     */
    public void enableUniqueUsers(List<String> passwords) {
        this.uniqueUIsersPasswords = passwords; 
    }

    /**
     * Index 0 holds the current password; this throws when unique users were never enabled.
     */
    String uniqueUserCurPwd() {
        return this.uniqueUIsersPasswords.get(0);
    }

    /**
     * Any non-null list counts, even an empty one.
     */
    public boolean isUniqueUsersEnabled() {
        if(uniqueUIsersPasswords != null) {
            return true;
        }
        return false;
    }

    
    /**
     * creo una nuova sessione se opportuno
     * @param request
     * @return
     */
    public Session fromRequest(Request request) {
        SessionImpl ses = null;
        Cookie sesCookie = request.getCookie(sessionCookieName);
        if(sesCookie != null) {
            String cookieValue = sesCookie.getValue();
            ses = sessionFromCookieValue(cookieValue);
        }
        
        // A missing, malformed, unknown, expired or non-matching cookie all end here, with a new
        // session and a new cookie that replaces the old one.
        if(ses == null) {
            ses = SessionImpl.create(this);
            register(ses);
            
            sesCookie = new Cookie(sessionCookieName, ses.sesCookieValue());

            // Secure and SameSite=None are set only when the request is SSL-proxied; otherwise
            // SameSite is left unset.
            sesCookie.setSecure(request.isSslProxied());
            sesCookie.setSameSite(request.isSslProxied()?Cookie.SameSite.NONE:null);
            
            request.addCookie(sesCookie);
            
            isUniqueUsersEnabled();
        } else {
            // aggiorno
            ses.hit();
        }
        
        return ses;
    }

    /**
     * Parses the id, finds the session, checks it and invalidates it if expired, then compares the
     * whole cookie string so the secret must match too; any failure returns null.
     */
    private SessionImpl sessionFromCookieValue(String sesCookieValue) {
        long now = System.currentTimeMillis();
        long id = SessionImpl.idFromCookie(sesCookieValue);
        if(id >= 0) {
            SessionImpl s = getSesByIdInner(id);
            // checkValid runs before sesCookieValue because an invalidated session has no secret
            // to build the value from.
            if(s != null && s.checkValid(now)) { 
                if(s.sesCookieValue().equals(sesCookieValue)) {
                    return s;
                }
            }
        }
        return null;
    }
        
    /**
     * Every session is invalidated, releasing its data, before the list is emptied.
     */
    public void invalidateAll() {
        synchronized(sessionsMutex) {
            sessions.forEach(SessionImpl::invalidate);
            sessions.clear();
        }
    }

    /**
     * Each call walks the whole list, and checkValid invalidates every expired session even when
     * no purge follows.
     */
    private void register(SessionImpl ses) {
        synchronized(sessionsMutex) {
            long now = System.currentTimeMillis();
            int toPurgeCount = 0;
            for(SessionImpl s : sessions) {
                if(!s.checkValid(now)) {
                    toPurgeCount++;
                }
            }
            // Purges only when more than 32 sessions are expired and they are more than half the
            // list: with 100 sessions, 40 expired keeps the list, while 60 expired rebuilds it
            // with the 40 valid ones.
            boolean purge = ((toPurgeCount > 32) && (toPurgeCount > (sessions.size()/2)));
            
            if(AppServer.log.isLoggable(Level.FINE)) AppServer.log.fine("SessionManager register add " + ses.id + " sessions.size=" + sessions.size() + " toPurgeCount=" + toPurgeCount + " purge=" + purge);
            
            if(purge) {
                List<SessionImpl> okSes = new ArrayList<>(sessions.size());
                for(SessionImpl s : sessions) {
                    if(s.isValid(now)) {
                        okSes.add(s);
                    }
                }
                AppServer.log.info("SessionManager register purged okSes.size=" + okSes.size());
                sessions = okSes;
            }
            // The new session goes at the end; lookups rely on its id being above the ids already
            // stored.
            sessions.add(ses);
        }
    }

    public void shutdown() {
        storeSessions();
    }

    /**
     * Returns a copy, so callers can iterate over it without holding the mutex.
     */
    public List<Session> sessions() {
        synchronized(sessionsMutex) {
            return new ArrayList<>(sessions);
        }
    }

    @Override
    public void setSessionDataSupplier(Supplier<SessionData> dataSessionSupplier) {
        this.dataSessionSupplier = dataSessionSupplier;
    }

    
    /**
     * Does nothing without a database path. Expired sessions are skipped, and a session that fails
     * to serialize is logged and left out while the rest are still written.
     */
    private void storeSessions() {
        if(sessionsDbPath != null) {
            JSonArray jsonSes = new JSonArray();
            long now = System.currentTimeMillis();
            synchronized(sessionsMutex) {
                for(SessionImpl s : sessions) {
                    try {
                        if(!s.isValid(now)) continue;
    
                        JSonObj json = new JSonObj();
                        s.toJson(json);
                        jsonSes.add(json);
                    } catch(Exception e) {
                        AppServer.log.severe("SessionManager.storeSession failed one session serialization", e);
                    }
                }
            }
            
            try {
                JSonFormatter jf = JSonFormatter.builder().build();
                
                // Written after the mutex is released, and it replaces any previous content of the
                // file.
                Files.write(Paths.get(sessionsDbPath), jf.writeToString(jsonSes).getBytes(StandardCharsets.UTF_8));
                
                AppServer.log.info("SessionManager.storeSessions stored " + jsonSes.size() + " sessions to " + sessionsDbPath);
            } catch(IOException e) {
                AppServer.log.severe("SessionManager.storeSessions json failed", e);
            }
        }
    }

    /**
     * Fills the array from the shared SecureRandom; SessionImpl uses it for the cookie secret.
     */
    public void nextBytes(byte[] bytes) {
        sr.nextBytes(bytes);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    public interface SesDataSupplier {
        SessionData create(Session ses, Request req);
    }


    /**
     * Only a missing file skips the rename. The finally block moves the file to path.done whether
     * parsing succeeds or fails, deleting an older .done file first, so once the rename succeeds a
     * later call does not load the same file again.
     */
    private void loadSessionsJson() {
        if(sessionsDbPath != null) {
            File f = new File(sessionsDbPath);
            if(!f.exists()) {
                return;
            }
            
            JSonArray sesJsonAr = null;
    
            try {
                sesJsonAr = (JSonArray)JSonParser.parse(Files.readString(f.toPath(), StandardCharsets.UTF_8));
            } catch(Exception e) {
                AppServer.log.severe("SessionManager.loadSession failed", e);
                return;
            } finally {
                try {
                    File fdone = new File(f.getPath() + ".done");
                    if(fdone.exists()) {
                        fdone.delete();
                    }
                    f.renameTo(fdone);                
                } catch(Exception e) {
                    AppServer.log.severe("SessionManager.loadSession done file problem", e);
                }
            }

            synchronized(sessionsMutex) {
                // Each element gets a fresh session whose generated id and secret are overwritten
                // by the stored ones. An element that fails to restore is logged and skipped, and
                // restored sessions are appended in file order.
                JSonExplorer.forEachObj(sesJsonAr, jsObj -> {
                    SessionImpl s = SessionImpl.create(this);
                    try {
                        s.fromJson(jsObj);
                        sessions.add(s);
                        AppServer.log.info("SessionManager.loadSession s=" + s);
                    } catch(Exception e) {
                        AppServer.log.warning("SessionManager.loadSession", e);
                    }
                });
                // The count is the number of array elements read, including any that were skipped.
                AppServer.log.info("SessionManager.loadSession loaded " + sesJsonAr.size() + " sessions from " + sessionsDbPath);
            }            
        }
    }

    /**
     * Searches the half-open range [minIdx, maxIdx): with ids 10, 20, 30 and target 30, idx 1
     * holds 20 so minIdx becomes 2, then idx 2 matches. Callers must hold sessionsMutex.
     */
    private SessionImpl getSessionByIdSearch(long id) {
        // get session with given id (sessions are always ordered)
        int minIdx = 0;
        int maxIdx = sessions.size();
        while(minIdx < maxIdx) {
            int idx = (minIdx + maxIdx)/2;
            SessionImpl s = sessions.get(idx);
            if(s.id() == id) return s;
            if(s.id() > id) {
                maxIdx = idx;
            } else {
                minIdx = idx+1;
            }
        }
        
        return null;
    }

    private SessionImpl getSesByIdInner(long id) {
        synchronized(sessionsMutex) {
            return getSessionByIdSearch(id);
        }
    }

    /**
     * Returns the session even if it is expired or invalidated; only cookie lookups check
     * validity.
     */
    public Session getSessionById(long id) {
        return getSesByIdInner(id);
    }

}
