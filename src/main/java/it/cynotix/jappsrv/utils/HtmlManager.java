/*
 * Caches parsed HTML fragments read from files under one base directory. Callers pass paths
 * relative to that directory, and filePath rejects any that normalize outside it. needReload
 * treats an entry as stale when it is missing or, with checkTime on, when the file is newer than
 * the load. getCachedFragment reparses the file on a miss. The map methods are synchronized on the
 * instance, since HashMap is not, and the public wrappers turn IOException into RuntimeException.
 */
package it.cynotix.jappsrv.utils;

import it.cynotix.html.Fragment;
import it.cynotix.html.Parser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Cache dei frammenti HTML letti da una directory,
 * indicizzata dal path assoluto: memorizza il frammento, il tempo di caricamento e la data di modifica del file
 */
public class HtmlManager {
	/**
	 * Keys are the un-normalized joined paths, so "a/../b.html" and "b.html" get separate entries.
	 */
	Map<Path,CacheFragment> fileTimeMap;
	Path path = null;
	boolean checkTime = false;
	
	public HtmlManager(Path path, boolean checkTime) {
		this.checkTime = checkTime;
		this.fileTimeMap = new HashMap<Path,CacheFragment>();
		File f = path.toFile();
		// Fails fast at construction, so later lookups can assume the base is an existing
		// directory.
		if (!f.exists()) throw new RuntimeException("!f.exists() f="+f.getAbsolutePath());
		if (!f.isDirectory()) throw new RuntimeException("!f.isDirectory() f="+f.getAbsolutePath());
		this.path = path;
	}
	
	private CacheFragment getCacheFragment(Path fullPath){
		return fileTimeMap.get(fullPath);
	}

	private void putCacheFragment(Path fullPath, CacheFragment cf){
		fileTimeMap.put(fullPath, cf);
	}

	private CacheFragment loadCacheFragment(Path fullPath) throws IOException{
		String data = Files.readString(fullPath,StandardCharsets.UTF_8);
		Fragment f = Parser.parseHtml(data);
		// A parse that yields nothing is reported like a missing file.
		if (f == null) throw new FileNotFoundException(fullPath.toString());
		// loadedTime is the current clock, not the file time, so staleness compares the file's
		// mtime against when it was read.
		return new CacheFragment(System.currentTimeMillis(), fullPath.toFile().lastModified(), f);
	}

	/**
	 * Lookup, reload decision and store all happen under one lock, so two threads cannot
	 * interleave a check and a put.
	 */
	protected synchronized CacheFragment getCachedFragment(String shortPath) throws IOException {
		CacheFragment cf;
		Path fullPath = filePath(shortPath);
		if (fullPath == null) throw new FileNotFoundException(shortPath);
		cf = needReload(fullPath); 
		if (cf == null){
			cf = loadCacheFragment(fullPath);
			putCacheFragment(fullPath, cf);
		}
		return cf;
	}
	
	protected synchronized Fragment getFragment(String shortPath) throws IOException{
		return getCachedFragment(shortPath).fragment;
	}	
	public long lastModFragment(String shortPath){
		try {
			return getCachedFragment(shortPath).fileModTime;
		} catch (IOException e) {
			throw new RuntimeException("shortPath="+shortPath, e);
		}
	}

	public Fragment newFragment(String shortPath){
		try {
			// Callers get the result of partClone, not the cached instance that later requests
			// share.
			return (Fragment)getFragment(shortPath).partClone();
		} catch (IOException e) {
			throw new RuntimeException("shortPath="+shortPath, e);
		}
	}	

	protected Path filePath(String shortPath){
		// p.resolve("/index.zzz") = /index.zzz --- p.resolve("index.zzz") -->/ntml/index.zzz
		Path fullPath = Path.of(path.toString(),shortPath  );
		Path base = path.toAbsolutePath().normalize();
		// Comparing normalized absolute forms stops ".." escapes: base "html" and "../x" give "x",
		// which returns null.
		if (!fullPath.toAbsolutePath().normalize().startsWith(base)) return null;
		return fullPath;
	}

	// restituisce null se il frammento va (ri)caricato
	private CacheFragment needReload(Path fullPath) throws IOException {
		CacheFragment cf = getCacheFragment(fullPath);  
		boolean needReload = false;
		if (cf == null){
			needReload = true;
		}else{
			if (checkTime){
				long fileModified=Files.getLastModifiedTime(fullPath).toMillis();
				// With checkTime off, a cached entry is never reloaded until resetAll. A deleted
				// file makes getLastModifiedTime throw.
				if (fileModified > cf.loadedTime) needReload = true;
			}
		}
		return needReload ? null : cf;
	}	
	
	public synchronized boolean needReload(String shortPath) throws IOException {
		Path fullPath = filePath(shortPath);
		if (fullPath == null) throw new FileNotFoundException(shortPath);
		// True means the next fetch of this path will read and parse the file again.
		return needReload(fullPath) == null;
	}
	
	public boolean needReloadLog(String shortPath){
		try {
			return needReload(shortPath);
		} catch (IOException e) {
			throw new RuntimeException("needReloadLog shortPath="+shortPath, e);
		}
		
	}

	public boolean isCheckTime() {	return checkTime;	}
	public void setCheckTime(boolean checkTime) { this.checkTime = checkTime;	}
	
	public synchronized void resetAll(){
		fileTimeMap.clear();
	}
	
	public synchronized String info(){
		return "size:"+fileTimeMap.size();
	}
	
	class CacheFragment {
		long loadedTime;    // quando è stato caricato il frammento nella cache
		long fileModTime;   // quando è stato modificato il file sorgente del frammento
		Fragment fragment;
		CacheFragment(long loadedTime, long fileModTime, Fragment fragment){
			this.loadedTime = loadedTime;
			this.fragment = fragment;
			this.fileModTime = fileModTime;
		}
	}

	@Override
	public String toString() {
		return "HtmlManager [path=" + path + ", checkTime=" + checkTime + "]";
	}
}
