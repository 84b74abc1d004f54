/*
 * Fills an update description from XML through the listener callbacks of XmlParser. parse hands
 * this object to a new parser and runs it. onStartElement records the element and clears the text
 * buffer, onCharacters appends text while an element is open, and onEndElement passes the gathered
 * text to applyField, which stores it in the field named by the tag. Brief entries go to whichever
 * list the last function, bugfix or others element selected.
 */
package com.netease.protecteyes.update;

import android.os.Parcel;
import android.os.Parcelable;

import com.netease.protecteyes.util.Util;
import com.netease.xml.XmlHandlerListener;
import com.netease.xml.XmlParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

import org.xml.sax.Attributes;

public class UpdateDesc implements Parcelable, XmlHandlerListener {

	private XmlParser xmlParser = null;
	public String id;
	public String name;
	public String version;
	public int expv;
	public String os;
	public String phone;
	public String lang;
	public String forceMode;
	public String install;
	
	public String location;
	public String md5;
	public String size;
	public String ptime;

	/**
	 * Null between an element's end and the next start, so any text after a child closes, before
	 * its parent ends, is dropped.
	 */
	private String currentTag = null;
	/** Text of the current element so far; the parser may deliver it in several chunks. */
	private final StringBuilder text = new StringBuilder();
	
	/**
	 * Points at functions, bugfixes or others once such an element starts, and is null before
	 * that.
	 */
	public ArrayList briefs;
	public ArrayList functions = new ArrayList();
	public ArrayList bugfixes  = new ArrayList();
	public ArrayList others    = new ArrayList();
	public static final String TAG_ID = "id";
	public static final String TAG_NAME = "name";
	public static final String TAG_VERSION = "version";
	public static final String TAG_EXPV = "expv";
	public static final String TAG_OS = "os";
	public static final String TAG_PHONE = "phone";
	public static final String TAG_LANG = "lang";
	public static final String TAG_FORCE_MODE = "forcemode";
	public static final String TAG_INSTALL = "install";

	public static final String TAG_LOCATION = "location";
	public static final String TAG_MD5 = "md5";
	public static final String TAG_SIZE = "size";
	public static final String TAG_PTIME = "ptime";
	public static final String TAG_FUNCTION = "function";
	public static final String TAG_BUGFIX = "bugfix";
	public static final String TAG_OTHERS = "others";
	public static final String TAG_BRIEF = "brief";

	private String pendingTag = null;
	/**
	 * Only setForced changes this; parsing never does.
	 */
	private boolean forced = false;
	
	/**
	 * The answer comes from Util.isUpdateRequired, applied to the parsed version and expv.
	 */
	public boolean isValid() {
		return Util.isUpdateRequired(getVersion(), getExpv());
		
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * Replaces the list itself; briefs keeps whatever list it already pointed at.
	 */
	public void setFunctions(ArrayList funcs) {
		functions = funcs;
	}

	@Override
	public void onStartDocument() {
		this.currentTag = null;
	}
	
	@Override
	public void onEndDocument() {
	}
	
	@Override
	public void onNamespaceMap(Map namespaceMap) {
	}
	
	public void setForced(boolean forced) {
		this.forced = forced;
	}
	/**
	 * Collects the chunks of one element's text; onEndElement applies them as one value.
	 */
	@Override
	public void onCharacters(char[] ch, int start, int length) {
		if (this.currentTag != null) {
			text.append(ch, start, length);
		}

	}

	/**
	 * Unknown tags are ignored, and a repeated tag overwrites the earlier value, except brief,
	 * which appends.
	 */
	private void applyField(String tag, String value) {
		if (tag.equals(TAG_ID)) {
			setId(value);
		} else if (tag.equals(TAG_NAME)) {
			setName(value);
		} else if (tag.equals(TAG_VERSION)) {
			setVersion(value);
		} else if (tag.equals(TAG_EXPV)) {
			setExpv(value);
		} else if (tag.equals(TAG_OS)) {
			setOs(value);
		} else if (tag.equals(TAG_PHONE)) {
			setPhone(value);
		} else if (tag.equals(TAG_LANG)) {
			setLang(value);
		} else if (tag.equals(TAG_FORCE_MODE)) {
			setForceMode(value);
		} else if (tag.equals(TAG_INSTALL)) {
			setInstall(value);
		}
		
		else if (tag.equals(TAG_LOCATION)) {
			setLocation(value);
		} else if (tag.equals(TAG_MD5)) {
			setMd5(value);
		} else if (tag.equals(TAG_SIZE)) {
			setSize(value);
		} else if (tag.equals(TAG_PTIME)) {
			setPtime(value);			
		}
		
		
		else if (tag.equals(TAG_BRIEF)) {
			// A brief that comes before any function, bugfix or others element finds briefs null
			// and is dropped.
			if (this.getBriefs() != null) {
				this.getBriefs().add(value);
			}

		}
	}
	
	/**
	 * Any earlier parser is dropped, so each call parses with a fresh one; the method returns true
	 * whenever the parser's run returns.
	 */
	public boolean parse(InputStream stream) {
		if (this.xmlParser != null) {
			this.xmlParser = null;
		}
		this.xmlParser = new XmlParser(this, stream, 0xffff);
		this.xmlParser.parse();
		return true;
		
	}

	@Override
	public boolean onStartElement(String uri, String localName, String qName,
			Attributes attributes) {
		
		
		// Example: a function element holding briefs A and B, then a bugfix element holding brief
		// C, leaves functions [A, B] and bugfixes [C]. Briefs still points at bugfixes afterwards,
		// so a later stray brief lands there.
		this.currentTag = qName;
		// Clearing here discards whitespace gathered for a parent, so only a leaf element's own
		// text reaches applyField.
		text.setLength(0);

		if (currentTag.equals(TAG_FUNCTION)) {
			setBriefs(getFunctions());
		} else if (currentTag.equals(TAG_BUGFIX)) {
			setBriefs(getBugfixes());
		} else if (currentTag.equals(TAG_OTHERS)) {
			setBriefs(getOthers());
		}

		return false;
	}
	@Override
	public boolean onEndElement(String uri, String localName, String qName) {
		// An empty element applies nothing and leaves the field as it was.
		if (this.currentTag != null && text.length() > 0) {
			applyField(this.currentTag, text.toString());
		}
		this.currentTag = null;
		return false;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public void setBugfixes(ArrayList lst) {
		bugfixes = lst;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String v) {
		this.version = v;
	}
	public ArrayList getFunctions() {
		return functions;
	}
	
	public void setOthers(ArrayList o) {
		others = o;
	}
	
	public int getExpv() {
		return this.expv;
	}
	/**
	 * A value that does not parse as an int leaves expv unchanged, or 0 if it was never set; "12"
	 * sets 12.
	 */
	public void setExpv(String expv) {
		try {
			this.expv = Integer.parseInt(expv);
		} catch (Exception e) {
			// do nothing
		}
	}
	
	public String getPendingTag() {
		return pendingTag;
	}
	
	public void setPendingTag(String pendingTag) {
		this.pendingTag = pendingTag;
	}
	
	
	public boolean isForced() {
		return forced;
	}
	
	public ArrayList getBriefs() {
		return briefs;
	}
	
	public void setBriefs(ArrayList briefs) {
		this.briefs = briefs;
	}
	
	public ArrayList getBugfixes() {
		return bugfixes;
	}
	
	public ArrayList getOthers() {
		return others;
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getForceMode() {
		return forceMode;
	}

	public void setForceMode(String forceMode) {
		this.forceMode = forceMode;
	}

	public String getInstall() {
		return install;
	}

	public void setInstall(String install) {
		this.install = install;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getPtime() {
		return ptime;
	}

	public void setPtime(String ptime) {
		this.ptime = ptime;
	}
	

}
