/*
 * Dispatches requests to registered UriEntry services by URI. It keeps a table of exact URIs,
 * prefix ranges and entries by id. Lookups take the read lock and changes the write lock of one
 * ReentrantReadWriteLock, so apply can run on many threads while entries are swapped. apply tries
 * an exact match, then the longest range prefix, stores the Uri on the request and calls its
 * entry's service, or throws ExceptionSkipService. addBlock removes and adds under one write lock,
 * so readers never see a half-done change.
 */
package it.cynotix.jappsrv.urimapper;

import it.cynotix.jappsrv.Const;
import it.cynotix.jappsrv.ExceptionSkipService;
import it.cynotix.jappsrv.Request;
import it.cynotix.jappsrv.Service;
import it.cynotix.jappsrv.impl.RequestImpl;
import it.cynotix.jappsrv.urimapper.UriEntry.Uri;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

public class UriMapper implements Service {
	
	protected UriMapper.UriTable uriTable=new UriTable();
	private ReadWriteLock lock;
	private Lock read;
	private Lock write;

	public UriMapper() {
		resetLocks();
	}
	
	private void resetLocks() {
		lock=new ReentrantReadWriteLock();
		read=lock.readLock();
		write=lock.writeLock();		
	}
	
	@Override
	public Void apply(Request req) {
		var uri=getUri(req.getUri());
		if (uri==null) throw new ExceptionSkipService();
		((RequestImpl)req).uri(uri);
		uri.entry.service(req);
		return null;
	}
	
	
	
	public Uri getUri(String uri) { 
		try {
			read.lock();
			return uriTable.getUri(uri);
		} finally {
			read.unlock();
		}
	}

	public UriEntry getUriEntryByUri(String uri) { 
		try {
			read.lock();
			var res=uriTable.getUri(uri);
			return res==null?null:res.entry;
		} finally {
			read.unlock();
		}
	}
	
	public UriEntry getUriEntryById(String id) { 
		try {
			read.lock();
			return uriTable.getUriEntryById(id);
		} finally {
			read.unlock();
		}
	}

	public List<UriEntry> getEntries() {
		try {
			read.lock();
			// Copied while the lock is held, so callers can iterate the list while other threads
			// add entries.
			return new ArrayList<UriEntry>(uriTable.idMap.values());
		} finally {
			read.unlock();
		}
	}
	
	public UriEntry add(UriEntry ue) { 
		try {
			write.lock();
			return uriTable.add(ue);
		} finally {
			write.unlock();
		}
	}

	public List<UriEntry> selectRegExp(String regExp) {
		try {
			read.lock();
			ArrayList<UriEntry> res=new ArrayList<>();
			Pattern pat=Pattern.compile(regExp);
			for (var ue : uriTable.idMap.values()) {
				// matches() needs the whole id to fit: "static.*" selects "static.css" but not
				// "my.static".
				if (pat.matcher(ue.getId()).matches()) res.add(ue);
			}
			return res;
		} finally {
			read.unlock();
		}
	}

	public void addBlock(String removeRegExp, Collection<UriEntry> ues) {
		try {
			write.lock();
			uriTable.removeRegex(removeRegExp);
			for (var ue: ues) {
				uriTable.add(ue);
			}			
		} finally {
			write.unlock();
		}

	}
	
	/**
	 * 
	 * @return -1, -2, 0 if interrupted, or ms check took
	 */
	public long checkLocks() {
		// Success returns elapsed ms plus one, so it is at least 1 and cannot be taken for 0
		// (interrupted) or the negative timeout codes. A timeout replaces both locks with a new
		// pair, so later calls stop waiting on the old one.
		long res=System.currentTimeMillis();
		try {
			if (!read.tryLock(5000, TimeUnit.MILLISECONDS)) {
				resetLocks();
				return -1L;
			}
			
		} catch (InterruptedException e) {
			return 0L;
		}
		read.unlock();
		
		try {
			if (!write.tryLock(30000, TimeUnit.MILLISECONDS)) {
				resetLocks();
				return -2L;
			}
			
		} catch (InterruptedException e) {
			return 0L;
		}
		write.unlock();
		return System.currentTimeMillis()-res+1L;
	}

	
	private class UriTable {
		/**
		 * uriMap holds exact URIs and rangeMap range prefixes, both keyed by the stored uri; add
		 * puts each Uri in one of the two by isRange. idMap holds each entry by id.
		 */
		private TreeMap<String,Uri> uriMap=new TreeMap<>();
		private TreeMap<String,Uri> rangeMap=new TreeMap<>();
		private HashMap<String,UriEntry> idMap=new HashMap<>();

		private UriTable() {
		}
		private UriEntry getUriEntryById(String id) {
			return idMap.get(id);
		}
		/**
		 * 
		 * @param uri
		 * @return null if uri is not found
		 */
		private Uri getUriExact(String uri) {
			// floorEntry followed by an equality test acts as an exact get: any lower key is
			// rejected.
			var e=uriMap.floorEntry(uri);
			if (e!=null && e.getKey().equals(uri)) {
				return e.getValue();
			}
			return null;
		}
		private Uri getUriRange(String uri) {
			// A prefix sorts at or below the uri, and a longer prefix above a shorter one, so the
			// first prefix met going down from the floor is the longest: with "/a" and "/a/b",
			// "/a/c" passes "/a/b" and finds "/a".
			for (var e=rangeMap.floorEntry(uri); e!=null; e=rangeMap.lowerEntry(e.getKey())) {
				if (e.getValue().isRange() && uri.startsWith(e.getKey())) {
					return e.getValue();
				}
			}
			return null;
		}

		private Uri getUri(String uri) {
			if (uri==null) throw new NullPointerException("uri is null!");
			var res=getUriExact(uri); 
			return (res==null)?getUriRange(uri):res;
		}
		private UriEntry remove(String id) {
			UriEntry res=getUriEntryById(id); 
			if (res!=null) {
				idMap.remove(res.getId());
				for (var u: res.getUris()) {
					if (u.isRange()) {
						rangeMap.remove(u.uri);
					} else {
						uriMap.remove(u.uri);
					}
				}
			}
			return res;
		}
		private List<String> getIds() {
			return new ArrayList<String>(idMap.keySet());
		}
		
		private UriEntry add(UriEntry uriEntry) {
			var toBeRemoved=getUriEntryById(uriEntry.getId());
			// The first loop only validates, so a rejected entry leaves all three maps untouched.
			// A URI may already be taken only by the entry with the same id, which is being
			// replaced. For ranges the test is a covering prefix: a new range "/a/b" is refused
			// while another entry's range "/a" exists.
			var seen=new HashSet<String>();
			for (var u: uriEntry.getUris()) {
				if (u.getUri()==null) throw new RuntimeException("UriMapper  u.getUri()==null new="+uriEntry.toString());
				// Keys join kind and URI, as "true/a" and "false/a", so one string may appear once
				// as exact and once as range in the same entry.
				if (!seen.add(u.isRange()+u.getUri())) throw new RuntimeException("UriMapper  uri duplicato new="+uriEntry.toString());
				Uri oldUri=u.isRange()?getUriRange(u.getUri()):getUriExact(u.getUri());
				if (oldUri!=null) {
					if (oldUri.entry!=toBeRemoved) throw new RuntimeException("UriMapper  uri duplicato new="+uriEntry.toString()+" old="+oldUri.entry);
				}
			}
			// Clears every URI of the old entry, including ones the new entry drops; the old entry
			// is returned, or null for a new id.
			var res=remove(uriEntry.getId()); //note: UriEntry equals si basa su id (vedi anche direttive in UriEntry)

			for (var u: uriEntry.getUris()) {
				// put returns a previous mapping, which the check above already rules out.
				Uri duplicate=(u.isRange()?rangeMap.put(u.uri, u):uriMap.put(u.uri, u));
				if (duplicate!=null) throw new RuntimeException("UriMapper  uri duplicato new="+uriEntry.toString()+" old="+duplicate.entry);
			}
			if (idMap.put(uriEntry.getId(), uriEntry)!=null) throw new RuntimeException("UriMapper internal "+uriEntry.toString());

			return res;
		}
		private void removeRegex(String idRegex) {
			Pattern pat=Pattern.compile(idRegex);
			// Ids are copied first because remove changes idMap during the loop.
			var ids=getIds();
			for (var id: ids) {
				if (pat.matcher(id).matches()) {
					remove(id);
				}
				
			}
		}
	}
	
	/**
	 * The range sends every URI starting with uriRange to the directory service; the returned
	 * instance lets callers set its hooks after registration.
	 */
	public StaticFileDir addStaticFileDir(final String mapperId, final Path dirPath, final String uriRange) {
		var sfd=new StaticFileDir(dirPath.toString());
		add(UriEntry.create(mapperId, sfd, UriEntry.Uri.range(uriRange)));
		return sfd;
	}
	
	public StaticFile addStaticFile(final String mapperId, final Path filePath, final String uri, Const.ContentType ct) {
		var sf=StaticFile.conf(filePath).withContentType(ct).build();
		add(UriEntry.create(mapperId, sf, UriEntry.Uri.mono(uri)));
		return sf;
	}

}
