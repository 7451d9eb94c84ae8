/*
 * Stores attachment files under filesDir/AttachmentStorage, naming each file by the MD5 hex of the
 * attachment's local name plus an optional extension. Writes go to a temp file that is renamed
 * onto the target when the output stream closes, so readers never see a half-written target. Every
 * public entry point goes through a lazily created singleton. Callers get null, false or an
 * unchanged bitmap instead of exceptions.
 */
package com.oblavia.android.apps.live.framework;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.oblavia.android.apps.live.calutil.EvUtilAttachment;
import com.oblavia.android.apps.live.framework.DebugLog.LogCategory;
import com.oblavia.android.apps.live.model.Tech149EventXProp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class AttachmentStorage {

	/**
	 * Created on first use by the synchronized getInstance; it needs AppConfig.init to have set
	 * the files directory.
	 */
	private static AttachmentStorage instance = null;

	/**
	 * Silently ignores null attachments, empty local names and any exception during deletion.
	 */
	public static void deleteAttachment(Tech149EventXProp _attachment) {
		if (_attachment == null) {
			return;
		}
		if ((Utility.isEmpty(_attachment.getLocalUri()))) {
			return;
		}
		try {
			AttachmentStorage as = AttachmentStorage.getInstance();
			as.deleteFile(_attachment.getLocalUri(), EvUtilAttachment.getFileExtension(_attachment));
		} catch (Exception e) {
		}
		return;
	}

	private final File storageDir;

	/**
	 * Registers the directory with IoHelper.TempFiles, which openPutStream later uses to create
	 * temp files inside it.
	 */
	public AttachmentStorage() {
		storageDir = new File(AppConfig.getFilesDir(), "AttachmentStorage");
		storageDir.mkdirs();
		IoHelper.TempFiles.register(storageDir);
	}

	private void deleteFile(String _name, String _suffix) {
		if (Utility.isEmpty(_name)) {
			return;
		}
		File f = getFile(_name, _suffix);
		if (f == null) {
			return;
		}
		if (!f.exists()) {
			return;
		}
		DebugLog.log(LogCategory.LIFECYCLE, "AttachmentStorage", " deleteFile name=" + _name);

		f.delete();
	}

	/**
	 * Wraps the file in an 8 KB buffer. A missing file surfaces as an IOException from
	 * FileInputStream, which is logged and turned into null.
	 */
	private BufferedInputStream openInputStream2(String _name, String _suffix) {
		File f = getFile(_name, _suffix);
		if (f == null) {
			return null;
		}

		FileInputStream fis;
		try {
			fis = new FileInputStream(f);
		} catch (IOException e) {
			DebugLog.log(LogCategory.LIFECYCLE, "AttachmentStorage", "get: EXCEPTION e=" + e);
			return null;
		}
		BufferedInputStream bis = new BufferedInputStream(fis, 8192);
		return bis;
	}

	/**
	 * Hashing maps any name to a fixed-length file name, so URLs or paths are safe as keys. If the
	 * suffixed file is absent but an unsuffixed one exists, it is renamed, so each call may move a
	 * file on disk.
	 */
	private File getFile(String _name, String _suffix) {
		String hashedName = Utility.md5Hex(_name);
		if (hashedName == null) {
			return null;
		}
		String fileName = hashedName;
		if (!Utility.isEmpty(_suffix)) {
			fileName += "." + _suffix;
		}
		File nfile = new File(storageDir, fileName);
		// files stored without a suffix are migrated to the suffixed name
		File lfile = new File(storageDir, hashedName);
		if (!nfile.exists() && lfile.exists()) {
			try {
				boolean r = lfile.renameTo(nfile);
				DebugLog.log(LogCategory.LIFECYCLE, "AttachmentStorage", " getFile: legacyExists=true renameToRc=" + r);
			} catch (Exception e) {
				DebugLog.log(LogCategory.LIFECYCLE, "AttachmentStorage", "getFile: renameTo EXCEPTION e=" + e);
			}
		}
		return nfile;
	}

	/**
	 * Zero gives an empty string. 1536 gives "1.50 kB", and 2,097,152 (2048 kB) gives "2.00 MB".
	 * Locale.US keeps '.' as the decimal mark.
	 */
	public static String formatSize(long size) {
		if (size == 0)
			return "";
		float fSize = (float) size / 1024.0f;

		if (fSize < 1024.0f) {
			return String.format(Locale.US, "%.2f kB", fSize);
		} else {
			return String.format(Locale.US, "%.2f MB", fSize / 1024.0f);
		}
	}

	private synchronized static AttachmentStorage getInstance() {
		if (AttachmentStorage.instance == null) {
			AttachmentStorage.instance = new AttachmentStorage();
		}
		return AttachmentStorage.instance;
	}

	/**
	 * An event id of -1 means no event, so the current time is used instead: (5, 42, "jpg") gives
	 * "storedAttachment_5_e_42_jpg". An empty suffix gives null.
	 */
	public static String buildFileName(long _cid, long _eid, String _suffix) {
		if (Utility.isEmpty(_suffix)) {
			return null;
		}
		if (_eid != -1) {
			return String.format(Locale.US, "%s_%d_e_%d_%s", "storedAttachment", _cid, _eid, _suffix);
		}
		long currentTimeMillis = System.currentTimeMillis();
		return String.format(Locale.US, "%s_%d_m_%d_%s", "storedAttachment", _cid, currentTimeMillis, _suffix);
	}

	public static BufferedInputStream openStream(Tech149EventXProp _attachment) {
		if (_attachment == null) {
			return null;
		}
		if ((Utility.isEmpty(_attachment.getLocalUri()))) {
			return null;
		}
		try {
			return getInstance().openInputStream2(_attachment.getLocalUri(), EvUtilAttachment.getFileExtension(_attachment));
		} catch (Exception e) {
			DebugLog.log(LogCategory.DATA, "AttachmentStorage", "getStorageStream: EXCEPTION e=" + e);
			return null;
		}
	}

	public static Uri getUriForFile(Context _context, Tech149EventXProp _attachment) {
		if (_attachment == null) {
			return null;
		}
		if ((Utility.isEmpty(_attachment.getLocalUri()))) {
			return null;
		}
		try {
			AttachmentStorage as = AttachmentStorage.getInstance();
			File f = as.getFile(_attachment.getLocalUri(), EvUtilAttachment.getFileExtension(_attachment));
			if (f == null) {
				return null;
			}
			Uri uri = FileProvider.getUriForFile(_context, "com.oblavia.android.apps.live.fileprovider", f);
			return uri;
		} catch (Exception e) {
			DebugLog.log(LogCategory.DATA, "AttachmentStorage", "getUriForStoredFile: EXCEPTION e=" + e);
			return null;
		}
	}

	/**
	 * Matches the "storedAttachment" prefix that buildFileName produces.
	 */
	public static boolean isStoredAttachmentName(String _externalUrl) {
		if (_externalUrl == null) {
			return false;
		}
		return _externalUrl.startsWith("storedAttachment");
	}

	/**
	 * The temp file is deleted and re-created so that it starts empty; if it cannot be created,
	 * the write fails before any data is written.
	 */
	private BufferedOutputStream openPutStream(final String name, final String suffix) throws IOException {
		final File temp = IoHelper.TempFiles.create(storageDir);
		temp.delete();
		if (!temp.createNewFile()) {
			throw new IOException("Could not create file at " + temp.getAbsolutePath());
		}

		final FileOutputStream fos;

		try {
			fos = new FileOutputStream(temp);
		} catch (FileNotFoundException e) {
			DebugLog.log(LogCategory.LIFECYCLE, "AttachmentStorage", "openPutStream: EXCEPTION e=" + e);
			throw new IOException(e.getMessage());
		}

		// the temp file is moved to its target name once the stream is closed
		OutputStream bos = new IoHelper.CallbackOutputStream(fos, new IoHelper.CloseCallback() {
			@Override
			public void onClose() {
				renameToTarget(name, suffix, temp);
			}
		});

		return new BufferedOutputStream(bos, 8192);
	}

	/**
	 * Copies in 8 KB chunks until read returns 0 or -1. The close call is what triggers
	 * renameToTarget, so the target only appears after a full copy.
	 */
	private void writeStream(String name, String suffix, BufferedInputStream _bis) throws IOException {
		OutputStream bos = openPutStream(name, suffix);
		byte[] buffer = new byte[8 * 1024];
		while (true) {
			int n = _bis.read(buffer);
			if (n <= 0) {
				break;
			}
			bos.write(buffer, 0, n);
		}
		bos.close();
	}

	/**
	 * A null Uri, or a resolver that returns no stream, returns without storing and without
	 * throwing. The input stream is closed in every case.
	 */
	private void storeFromUri(Context _context, String _name, String _suffix, Uri _uri) throws IOException {
		if (_uri == null) {
			return;
		}
		ContentResolver cr = _context.getContentResolver();
		InputStream is = cr.openInputStream(_uri);
		if (is == null) {
			return;
		}
		BufferedInputStream bis = new BufferedInputStream(is);
		try {
			writeStream(_name, _suffix, bis);
		} finally {
			bis.close();
		}
	}

	/**
	 * Deletes any existing target first, because renameTo may fail onto an existing file. If the
	 * rename still fails, the temp file is removed so no orphan remains.
	 */
	private void renameToTarget(String _name, String _suffix, File _temp) {
		File file = getFile(_name, _suffix);
		if (file == null) {
			return;
		}
		if (file.exists()) {
			DebugLog.log(LogCategory.LIFECYCLE, "AttachmentStorage", " renameToTargetAndTrim: exists=true name=" + file.getName());
			file.delete();
		}
		boolean r = _temp.renameTo(file);
		if (!r) {
			_temp.delete();
		}
	}

	/**
	 * Returns null for missing inputs, and returns the original bitmap if reading the stored
	 * file's EXIF data throws.
	 */
	public static Bitmap rotateBitmap(Tech149EventXProp _attachment, Bitmap _bitmap) {
		if (_bitmap == null) {
			return null;
		}
		if (_attachment == null) {
			return null;
		}
		if ((Utility.isEmpty(_attachment.getLocalUri()))) {
			return null;
		}
		try {
			AttachmentStorage as = AttachmentStorage.getInstance();
			File f = as.getFile(_attachment.getLocalUri(), EvUtilAttachment.getFileExtension(_attachment));
			return Utility.rotateBitmapByExif(f, _bitmap);
		} catch (Exception e) {
			DebugLog.log(LogCategory.DATA, "AttachmentStorage", "rotateBitmapBasedOnStoredFile: EXCEPTION e=" + e);
		}
		return _bitmap;
	}

	/**
	 * An empty name gives false; otherwise only an IOException gives false.
	 */
	public static boolean storeUri(Context _context, String _name, String _suffix, Uri _uri) {
		if (Utility.isEmpty(_name)) {
			return false;
		}
		try {
			getInstance().storeFromUri(_context, _name, _suffix, _uri);
		} catch (IOException e) {
			DebugLog.log(LogCategory.DATA, "AttachmentStorage", "store from Uri: EXCEPTION e=" + e);
			return false;
		}
		return true;
	}

	/**
	 * The caller keeps ownership of _bis; this method reads it to the end but does not close it.
	 */
	public static boolean storeStream(String _name, String _suffix, BufferedInputStream _bis) {
		if (Utility.isEmpty(_name)) {
			return false;
		}
		try {
			getInstance().writeStream(_name, _suffix, _bis);
		} catch (IOException e) {
			DebugLog.log(LogCategory.DATA, "AttachmentStorage", "store from Stream: EXCEPTION e=" + e);
			return false;
		}
		return true;
	}

}
