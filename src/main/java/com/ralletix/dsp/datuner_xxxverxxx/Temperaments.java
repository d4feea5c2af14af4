/*
 * Loads a table of named temperaments, each a name plus twelve per-note offsets in the column
 * order A, Bb, B, C, C#, D, Eb, E, F, F#, G, G#, and serves them by row index to the rest of the
 * tuner. init builds the single instance, which registers for the app_state parameter and, when
 * write storage is granted, parses the table on a background thread. The table comes from a CSV
 * file in a DaTuner folder on external storage, written from a built-in copy when absent, or else
 * from an in-memory copy of the same text. A volatile loading flag is shared between that thread
 * and callers of getCount, getOffsets and getName, which wait briefly while it is set and fall
 * back to defaults when no table is loaded. When app_state reaches 7 the singleton is dropped and
 * the list is emptied in the background.
 */
package com.ralletix.dsp.datuner_xxxverxxx;

import android.os.Environment;
import android.os.MemoryFile;

import com.ralletix.dsp.libdatuner_xxxverxxx.DbgLog;
import com.ralletix.dsp.libdatuner_xxxverxxx.DspParams;
import com.ralletix.dsp.libdatuner_xxxverxxx.HelperMath;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.LinkedList;

/**
 * Receives DspParams notifications, but acts only on app_state changes, in onParamChanged.
 */
public class Temperaments implements DspParams.NotificationReceiver
{
	/**
	 * The singleton set by init and returned by getInstance; it is null before init and after
	 * app_state becomes 7, so callers of getInstance must check for null.
	 */
	static Temperaments instance;	
	
	/**
	 * Parsed rows in file order, without the header and without rows that fail to parse. loadFile
	 * replaces the whole list, and the list object is the lock for the getters and for the clear
	 * in onParamChanged. It stays null if the load never ran or never succeeded.
	 */
	private LinkedList<Entry>				entries;
	
	/**
	 * Set by the first logWarning call and never reset, so this instance shows at most one warning
	 * toast.
	 */
	boolean warned;
	
	/**
	 * True from the constructor until loadFile finishes; volatile because the background thread
	 * clears it while callers on other threads poll it.
	 */
	private volatile boolean loading;
	
	private Temperaments(final DspParams params)
	{
		warned = false;
		
		// Subscribes this object to app_state so that onParamChanged can release the table when
		// the app reaches state 7.
		params.registerAll("app_state", this);
		
		// Without write permission no load is started, loading stays false and entries stays null,
		// so getCount returns 1, getName returns "Equal" and getOffsets returns twelve zeros.
		if (DaTunaTuner.getInstance().isWriteStorageGranted())
		{
			// Set here before posting rather than inside the runnable, so a getter called right
			// after construction already sees the load as pending and waits for it.
			loading = true;
			
			DaTunaTuner.getInstance().postToBackground(new Runnable()
			{
				@Override public void run()
				{
					try
					{
						loadFile(params);
					} catch (Exception e)
					{
						logWarning(MainApplication.getInstance().getString(R.string.could_not_load_temperaments_file_computer)); //$NON-NLS-1$
					}
				}
			});
		}
	}
	
	/**
	 * Synchronized so concurrent calls are serialized. Each call builds a new instance, which
	 * registers for app_state and starts its own load, and replaces the previous singleton.
	 */
	public static synchronized void init(DspParams params)
	{
		// The constructor returns before the background load finishes, so getters called right
		// after init may still be waiting on loading.
		instance = new Temperaments(params);
	}
	
	/**
	 * Shows the warning as a long toast tagged Temperaments, but only the first time; warnings
	 * from any later failure in this instance are dropped.
	 */
	private void logWarning(String warning)
	{
		if (!warned)
		{
			warned = true;
			DbgLog.showLongToast("Temperaments", warning); //$NON-NLS-1$
		}
	}
	
	/**
	 * Not synchronized; returns null before init and after onParamChanged has handled app_state 7.
	 */
	public static Temperaments getInstance()
	{
		return instance;
	}
	
	/*
	 * First tries the CSV file on external storage, creating it from the
	 * built-in table when missing; then falls back to an in-memory file.
	 */
	private void loadFile(DspParams params)
	{
		// Set only after a source has been read to its end. It stops the loop, and it is the only
		// thing that skips try 1.
		boolean loaded = false;
		
		try
		{
			// Try 0 uses the file on external storage. Try 1 leaves f null and builds the
			// in-memory copy instead. Try 1 only runs when try 0 ends without loaded set, for
			// example when reading an existing file or writing the default file throws. A failed
			// in-memory copy sets fileTry to 100 in the catch below, which ends the loop.
			for (int fileTry=0; !loaded && fileTry<2; fileTry++)
			{
				// State for one try: f is the disk file (try 0 only), fileOk means a source is
				// ready to read, and efile is the in-memory copy (try 1 only).
				File f = null;
				boolean fileOk = false;
				MemoryFile efile = null;
				
				if (fileTry == 0)
				{
					// The table lives in a DaTuner folder directly under the shared storage root.
					File externalStorageDir = Environment.getExternalStorageDirectory();
					
					String dirPath = externalStorageDir.getAbsolutePath()+"/DaTuner"; //$NON-NLS-1$
					File dir = new File(dirPath);
					
					// The result of mkdirs is ignored. If the folder cannot be made, the file does
					// not exist, the FileOutputStream below throws, and the loop moves on to the
					// in-memory copy.
					dir.mkdirs();
					
	    			// Only this exact file name is looked up; a CSV under another name or folder
	    			// is not read.
	    			f = new File(dir, "datuner_temperaments.csv"); //$NON-NLS-1$
				} else
				{
					/*
					 * No external file this time; an in-memory file is used instead
					 */
	    			DbgLog.showLongToast(null, MainApplication.getInstance().getString(R.string.warning_could_not_open_external_storage_for_temperaments_file_access));
				}
				
				// On try 1 f is null, so fileOk starts false and the in-memory copy is always
				// built.
				fileOk = (f != null) && f.exists();
				
				if (!fileOk)
				{
					try
					{
						// With no application instance nothing is written and fileOk stays false;
						// on try 0 the loop moves to try 1, and on try 1 the loop ends with
						// nothing loaded.
						if (MainApplication.getInstance() != null)
						{
							if (f != null)
							{
				    			// Only a missing file is written, so an existing file, including
				    			// one edited by hand, is never overwritten. If this write throws,
				    			// the loop goes on to the in-memory copy.
				    			FileOutputStream fout = new FileOutputStream(f);
				    			// Writes the default table as bytes in the platform default
				    			// charset: a header row, then one row per temperament with a name
				    			// and twelve offsets separated by semicolons. Each row here has 0
				    			// in the A column.
				    			fout.write((
"Temperament;A;Bb;B;C;C#;D;Eb;E;F;F#;G;G#\n"+ //$NON-NLS-1$
"None (Equal, Perfect Oct);0;0;0;0;0;0;0;0;0;0;0;0\n"+ //$NON-NLS-1$
"Equal, Perfect Fourth;0;-0.391;-0.782;3.519;3.128;2.737;2.346;1.955;1.564;1.173;0.782;0.391\n"+ //$NON-NLS-1$
"Equal, Perfect Fifth;0;0.279;0.558;-2.514;-2.235;-1.956;-1.677;-1.397;-1.118;-0.838;-0.559;-0.28\n"+ //$NON-NLS-1$
"Equal, Stretched (1.0 Cent);0;0.083;0.167;-0.75;-0.667;-0.583;-0.5;-0.417;-0.333;-0.25;-0.167;-0.083\n"+ //$NON-NLS-1$
"Equal, Stretched (1.25 Cent);0;0.104;0.208;-0.938;-0.834;-0.73;-0.625;-0.521;-0.417;-0.313;-0.209;-0.105\n"+ //$NON-NLS-1$
"Equal, Stretched (1.5 Cent);0;0.125;0.25;-1.125;-1;-0.875;-0.75;-0.625;-0.5;-0.375;-0.25;-0.125\n"+ //$NON-NLS-1$
"Agricola (Martin, 1539, 1543, 1545);0;-9.775;3.91;-5.865;-13.686;-1.955;-9.776;1.955;-7.82;-15.641;-3.91;-11.731\n"+ //$NON-NLS-1$
"Ammerbach (1571);0;4.888;-1.955;5.865;-7.82;3.91;8.798;-1.955;3.91;-3.91;7.82;-9.775\n"+ //$NON-NLS-1$
"Ammerbach (1583, Interp. 1);0;8.225;3.91;6.135;-4.18;4.045;6.27;1.955;4.18;-0.135;8.09;-2.225\n"+ //$NON-NLS-1$
"Ammerbach (1583, Interp. 2);0;5.225;-2.09;6.135;-8.18;4.045;9.27;-2.045;4.18;-4.135;8.09;-10.225\n"+ //$NON-NLS-1$
"Bach (Billeter, Well-Tempered);0;2.933;-4.887;4.888;-2.932;4.888;0.978;-4.887;4.888;-4.887;4.888;-0.977\n"+ //$NON-NLS-1$
"Bach (Kelletats, 1966);0;5.214;-4.561;9.124;-0.651;4.563;3.259;-4.563;7.169;-2.606;9.126;1.304\n"+ //$NON-NLS-1$
"Bach (Kellner, 1977);0;4.301;-0.782;8.211;-1.564;2.737;2.346;-2.737;6.256;-3.519;5.474;0.391\n"+ //$NON-NLS-1$
"Bach (Kellner, Well-Tempered);0;5.864;-1.303;9.774;-0.001;3.258;3.909;-3.258;7.819;-1.956;6.516;1.954\n"+ //$NON-NLS-1$
"Bach (Klais);0;3.77;-5.7;7.491;-1.953;3.741;1.852;-4.878;5.651;-3.815;7.512;-0.02\n"+ //$NON-NLS-1$
"Bagpipe;0;0;3.9;0;-13.7;-1.9;0;2.0;0;0;-15.6;-31.2\n"+ //$NON-NLS-1$
"Barnes (1971);0;1.956;-1.955;2.933;-0.977;0.978;0;-0.977;3.911;-2.932;1.956;0.978\n"+ //$NON-NLS-1$
"Barnes (1977);0;5.865;0;5.865;0;1.955;3.91;-1.955;7.82;-1.955;3.91;1.955\n"+ //$NON-NLS-1$
"Bendeler (Fractions);0;6.546;3.91;10.456;0.681;-1.955;4.591;1.955;8.501;-1.274;3.229;2.636\n"+ //$NON-NLS-1$
"Bendeler III;0;1.955;-1.955;5.865;1.955;-1.955;0;1.955;3.91;0;1.955;3.91\n"+ //$NON-NLS-1$
"Bermudo (1555);0;-5.865;0;-1.955;-1.955;-1.955;-7.82;-1.955;-3.91;-3.91;0;0\n"+ //$NON-NLS-1$
"Bossart I;0;13.685;-4.888;5.865;-3.91;3.91;14.663;-3.91;9.775;-5.865;4.888;0\n"+ //$NON-NLS-1$
"Bossart II;0;10.753;1.955;5.865;0;0.978;14.663;0;9.775;-1.955;4.888;1.955\n"+ //$NON-NLS-1$
"Bossart III;0;10.753;-4.888;5.865;-0.978;3.91;11.73;-3.91;9.775;-2.933;4.888;2.932\n"+ //$NON-NLS-1$
"Bruder (1829);0;0.978;-4.887;2.933;-1.955;5.866;0;-5.865;1.955;-3.422;4.399;-0.977\n"+ //$NON-NLS-1$
"Comma - Temperament (1/10);0;0.98;-0.392;0.588;-0.784;0.196;1.176;-0.196;0.784;-0.588;0.392;-0.98\n"+ //$NON-NLS-1$
"Comma - Temperament (1/7);0;5.585;-2.234;3.351;-4.468;1.117;6.702;-1.117;4.468;-3.351;2.234;-5.585\n"+ //$NON-NLS-1$
"Comma - Temperament (1/8);0;3.665;-1.466;2.199;-2.932;0.733;4.398;-0.733;2.932;-2.199;1.466;-3.665\n"+ //$NON-NLS-1$
"Comma - Temperament (1/9);0;2.175;-0.87;1.305;-1.74;0.435;2.61;-0.435;1.74;-1.305;0.87;-2.175\n"+ //$NON-NLS-1$
"Comma - Temperament (2/9);0;14.12;-5.648;8.472;-11.296;2.824;16.944;-2.824;11.296;-8.472;5.648;-14.12\n"+ //$NON-NLS-1$
"Comma - Temperament (3/11);0;19.55;-7.82;11.73;-15.64;3.91;23.46;-3.91;15.64;-11.73;7.82;-19.55\n"+ //$NON-NLS-1$
"Diatonic (Chromatic addition);0;11.721;3.9;15.631;-13.696;19.541;31.272;1.945;13.676;5.855;17.586;-11.741\n"+ //$NON-NLS-1$
"Ganassi (1543);0;-1.046;3.91;15.641;4.442;-1.955;-3.001;1.955;13.686;12.641;17.596;6.397\n"+ //$NON-NLS-1$
"Goebel (1967);0;-0.051;-0.117;-0.169;0.109;0.208;0.128;0.118;-0.14;0.026;0.02;-0.019\n"+ //$NON-NLS-1$
"Grammateus (1518);0;-9.775;3.91;-5.865;-3.91;-1.955;0;1.955;-7.82;-5.865;-3.91;-1.955\n"+ //$NON-NLS-1$
"Just Tempered (Barbour);0;33.237;3.91;15.641;-13.686;19.551;31.282;1.955;13.686;5.864;17.596;-11.732\n"+ //$NON-NLS-1$
"Just Tempered (Schugk);0;33.237;3.91;15.641;-13.686;19.551;31.282;1.955;13.686;5.864;17.596;29.327\n"+ //$NON-NLS-1$
"Kelletat (1960);0;3.91;-5.865;7.82;-1.955;3.91;1.955;-4.887;5.865;-3.91;7.82;0\n"+ //$NON-NLS-1$
"Kelletat (1966);0;3.91;-5.865;7.82;-1.955;3.91;1.955;-3.91;5.865;-3.91;7.82;0\n"+ //$NON-NLS-1$
"Kellner;0;4.301;-0.782;8.211;-1.564;2.737;2.346;-2.737;6.256;-3.519;5.474;0.391\n"+ //$NON-NLS-1$
"Kircher;0;-7.82;3.91;15.64;-13.685;19.55;-9.775;1.955;13.685;5.865;17.595;-11.73\n"+ //$NON-NLS-1$
"Kirnberger I (1766);0;11.73;3.91;15.64;5.865;19.55;9.775;1.955;13.685;5.865;17.595;7.82\n"+ //$NON-NLS-1$
"Kirnberger II (1771);0;0.978;-6.843;4.888;-4.887;8.798;-0.977;-8.798;2.933;-4.888;6.843;-2.932\n"+ //$NON-NLS-1$
"Kirnberger II (1776);0;1.955;-7.82;5.865;-3.91;9.775;0;-9.775;3.91;-5.865;7.82;-1.955\n"+ //$NON-NLS-1$
"Kirnberger III (1779);0;6.354;-1.467;10.264;0.489;3.421;4.399;-3.422;8.309;0.488;6.842;2.444\n"+ //$NON-NLS-1$
"Lambert (1774);0;3.631;-2.793;4.19;-2.234;1.397;1.676;-1.396;5.586;-4.189;2.793;-0.279\n"+ //$NON-NLS-1$
"Lublin (1540);0;4.135;3.91;1.09;-13.686;-1.955;2.18;1.955;6.09;5.865;3.045;-11.731\n"+ //$NON-NLS-1$
"Malcolm (Alexander, 1721);0;4.955;3.91;15.641;20.596;19.551;13.154;1.955;13.686;18.641;17.596;11.199\n"+ //$NON-NLS-1$
"Marpurg I;0;11.73;3.91;15.64;5.865;19.55;9.775;1.955;13.685;5.865;17.595;7.82\n"+ //$NON-NLS-1$
"Marpurg II;0;9.775;0;-5.865;3.91;-1.955;7.82;1.955;-7.82;1.955;-3.91;5.865\n"+ //$NON-NLS-1$
"Marpurg III;0;-9.775;-13.685;-5.865;-9.775;-1.955;-5.865;1.955;-7.82;-11.73;-3.91;-7.82\n"+ //$NON-NLS-1$
"Marpurg IV;0;-9.775;-11.73;-5.865;-7.82;-1.955;-11.73;1.955;-7.82;-9.775;-3.91;-5.865\n"+ //$NON-NLS-1$
"Marpurg IX;0;1.955;3.91;-5.865;-3.91;-1.955;0;1.955;-1.955;0;-3.91;-1.955\n"+ //$NON-NLS-1$
"Marpurg V;0;3.91;-5.865;-5.865;-1.955;-1.955;1.955;1.955;-7.82;-3.91;-3.91;0\n"+ //$NON-NLS-1$
"Marpurg VI;0;1.955;3.91;-5.865;-3.91;-1.955;0;1.955;-7.82;-5.865;-3.91;-1.955\n"+ //$NON-NLS-1$
"Marpurg VII;0;-1.955;-3.91;1.955;0;-1.955;-3.91;1.955;0;-1.955;-3.91;1.955\n"+ //$NON-NLS-1$
"Marpurg VIII;0;1.955;-1.955;0;1.955;-1.955;0;1.955;-1.955;0;-3.91;-1.955\n"+ //$NON-NLS-1$
"Marpurg X;0;1.955;0;1.955;0;1.955;0;1.955;0;1.955;0;1.955\n"+ //$NON-NLS-1$
"Marpurg XI;0;-5.865;3.91;-5.865;0;-1.955;-3.91;1.955;-7.82;1.955;-3.91;-1.955\n"+ //$NON-NLS-1$
"Marpurg XII;0;-9.775;0;-7.82;3.91;-1.955;-11.73;-1.955;-7.82;1.955;-3.91;5.865\n"+ //$NON-NLS-1$
"Meantone;0;13.686;-5.864;8.798;-9.775;2.933;15.64;-2.932;11.731;-7.819;5.865;-10.752\n"+ //$NON-NLS-1$
"Meantone (-1/4) (LargeThird);0;17.108;-6.843;10.265;-13.686;3.422;20.53;-3.421;13.686;-10.265;6.843;-17.108\n"+ //$NON-NLS-1$
"Meantone (Homogeneous gradated);0;8.145;-3.258;4.887;-6.516;1.629;9.775;-1.629;6.516;-4.889;3.258;-8.145\n"+ //$NON-NLS-1$
"Meantone (Homogeneous third);0;20.95;-8.38;12.57;-16.76;4.19;25.14;-4.19;16.76;-12.57;8.38;-20.95\n"+ //$NON-NLS-1$
"Meantone (Homogeneous);0;11.73;-4.692;7.038;-9.384;2.346;14.076;-2.346;9.384;-7.038;4.692;-11.73\n"+ //$NON-NLS-1$
"Meantone (Small third);0;26.07;-10.428;15.642;-20.856;5.214;31.284;-5.214;20.856;-15.642;10.428;-26.07\n"+ //$NON-NLS-1$
"Meantone # (-1/4);0;-23.951;-6.843;10.265;-13.686;3.422;-20.529;-3.421;13.686;-10.265;6.843;-17.108\n"+ //$NON-NLS-1$
"Meantone b (-1/4);0;17.108;-6.843;10.265;27.373;3.422;20.53;-3.421;13.686;30.794;6.843;23.951\n"+ //$NON-NLS-1$
"Meister;0;0.978;-6.842;4.888;16.618;3.422;20.528;-3.421;2.933;14.663;6.843;18.573\n"+ //$NON-NLS-1$
"Mersenne (Fractions);0;11.73;3.91;15.64;-13.685;19.55;31.28;1.955;13.685;-15.64;17.595;29.325\n"+ //$NON-NLS-1$
"Mersenne (Marin, 1636);0;1.71;3.421;5.131;1.71;-1.711;-5.132;-8.553;-6.843;-5.132;-3.422;-1.711\n"+ //$NON-NLS-1$
"Naturally harmonious;0;33.237;3.91;15.641;27.372;19.551;31.282;1.956;13.686;5.864;17.596;29.327\n"+ //$NON-NLS-1$
"Naturally harmonious (Thirds);0;11.731;3.91;15.641;27.372;19.551;31.282;1.955;13.686;5.864;17.596;29.327\n"+ //$NON-NLS-1$
"Neidhardt (1724, Grosse Stadt);0;3.91;1.955;5.865;1.955;1.955;3.91;0;3.91;1.955;1.955;1.955\n"+ //$NON-NLS-1$
"Neidhardt (1732, Dorf);0;3.91;-1.955;5.865;0;3.91;1.955;-3.91;3.91;-1.955;5.865;0\n"+ //$NON-NLS-1$
"Neidthardt I;0;1.955;-1.955;5.865;0;1.955;1.955;-1.955;3.91;-1.955;3.91;1.955\n"+ //$NON-NLS-1$
"Neidthardt II;0;5.865;1.955;5.865;1.955;1.955;3.91;0;5.865;1.955;3.91;1.955\n"+ //$NON-NLS-1$
"Neidthardt III;0;3.91;1.955;5.865;1.955;1.955;3.91;0;3.91;1.955;3.91;1.955\n"+ //$NON-NLS-1$
"Organ of Freiberg (Silbermann-Orgel, 1985);0;3.91;-3.91;3.91;-5.865;0;1.955;-1.955;3.91;-5.865;1.955;-5.865\n"+ //$NON-NLS-1$
"Organ of Fribourg (Manderscheidt-Orgel, 1640);0;12.708;-4.887;7.82;-0.978;2.933;14.662;-4.887;8.798;-2.933;5.865;-10.752\n"+ //$NON-NLS-1$
"Organ of Hamburg (Schnitger-Orgel, 1993);0;7.429;-4.692;7.038;-5.083;2.346;3.128;-2.346;9.384;-7.038;4.692;-3.128\n"+ //$NON-NLS-1$
"Organ of Maihingen (Baumeister-Orgel, 1737);0;-1.955;-9.775;3.91;-10.752;2.933;9.775;-8.797;4.888;-12.707;5.865;-14.662\n"+ //$NON-NLS-1$
"Organ of Muri (Evangelien-Orgel);0;9.775;-5.864;8.798;-10.752;3.911;14.663;-2.932;10.753;-8.797;7.821;-11.73\n"+ //$NON-NLS-1$
"Organ of Niederbobritzsch (Goethel-Orgel);0;1.466;-5.865;0;-1.955;2.444;-1.955;-0.978;3.421;0.489;-0.977;-1.955\n"+ //$NON-NLS-1$
"Organ of Weingarten (Gabler-Orgel, 1750);0;10.665;-4.266;6.399;-8.532;2.133;12.798;-2.133;8.532;-6.399;4.266;-10.665\n"+ //$NON-NLS-1$
"Organ of Weingarten (Gabler-Orgel, 1983);0;6.354;-3.909;4.888;0;0.978;6.354;-0.977;3.91;-3.91;2.933;2.933\n"+ //$NON-NLS-1$
"Pythagorean;0;-9.775;3.91;-5.865;7.82;-1.955;-11.73;1.955;-7.82;5.865;-3.91;9.775\n"+ //$NON-NLS-1$
"Pythagorean (Fifth chain Ab - C#);0;-9.775;3.91;-5.865;7.82;-1.955;-11.73;1.955;-7.82;5.865;-3.91;-13.685\n"+ //$NON-NLS-1$
"Pythagorean (Fifth chain Bb - D#);0;-9.775;3.91;-5.865;7.82;-1.955;11.73;1.955;-7.82;5.865;-3.91;9.775\n"+ //$NON-NLS-1$
"Pythagorean (Fifth chain Cb - E);0;-9.775;-19.55;-5.865;-15.64;-1.955;-11.73;1.955;-7.82;-17.595;-3.91;-13.685\n"+ //$NON-NLS-1$
"Pythagorean (Fifth chain Db - F#);0;-9.775;3.91;-5.865;-15.64;-1.955;-11.73;1.955;-7.82;5.865;-3.91;-13.685\n"+ //$NON-NLS-1$
"Pythagorean (Fifth chain Ebb - G);0;13.685;3.91;17.595;7.82;-1.955;11.73;1.955;15.64;5.865;19.55;9.775\n"+ //$NON-NLS-1$
"Pythagorean (Fifth chain F - A#);0;13.685;3.91;-5.865;7.82;-1.955;11.73;1.955;-7.82;5.865;-3.91;9.775\n"+ //$NON-NLS-1$
"Pythagorean (Fifth chain Fb - A);0;-9.775;-19.55;-5.865;-15.64;-1.955;-11.73;-21.505;-7.82;-17.595;-3.91;-13.685\n"+ //$NON-NLS-1$
"Pythagorean (Fifth chain Gb - B);0;-9.775;3.91;-5.865;-15.64;-1.955;-11.73;1.955;-7.82;-17.595;-3.91;-13.685\n"+ //$NON-NLS-1$
"Pythagorean (Perfect);0;11.73;3.91;15.64;7.82;19.55;11.73;1.955;13.685;5.865;17.595;9.775\n"+ //$NON-NLS-1$
"Pythagorei comma (3-Split);0;5.865;3.91;9.775;0;-1.955;3.91;1.955;7.82;-1.955;3.91;1.955\n"+ //$NON-NLS-1$
"Pythagorei comma (4-Split);0;1.955;-1.955;5.865;1.955;-1.955;0;1.955;3.91;0;1.955;3.91\n"+ //$NON-NLS-1$
"Pythagorei comma (5-Split);0;4.301;-5.474;8.211;-1.564;2.737;2.346;-2.737;6.256;-3.519;5.474;0.391\n"+ //$NON-NLS-1$
"Pythagorei comma (6+12-Split);0;7.82;-3.91;5.865;-3.91;1.955;7.82;-1.955;7.82;-3.91;3.91;-3.91\n"+ //$NON-NLS-1$
"Pythagorei comma (6-Split);0;1.955;-3.91;5.865;-3.91;1.955;0;-1.955;3.91;-5.865;3.91;-1.955\n"+ //$NON-NLS-1$
"Rameau I;0;7.82;-7.82;11.73;-3.91;3.91;0;-3.91;15.64;-5.865;7.82;-1.955\n"+ //$NON-NLS-1$
"Rameau II (-1/4);0;4.562;-6.843;10.265;-2.933;3.422;-4.561;-3.421;13.686;-4.888;6.843;-0.978\n"+ //$NON-NLS-1$
"Ramis de Pareia (1482);0;11.731;3.91;15.641;7.82;-1.955;9.776;1.955;13.686;5.865;17.596;7.821\n"+ //$NON-NLS-1$
"Reinhard (Andreas, 1604);0;-1.046;3.91;15.641;14.596;19.551;8.352;1.955;13.686;12.641;17.596;6.397\n"+ //$NON-NLS-1$
"Rossi (-1/5);0;11.731;-4.693;7.039;-9.385;2.346;14.078;-2.346;9.385;-7.039;4.693;-11.731\n"+ //$NON-NLS-1$
"Rossi (-2/9);0;14.121;-5.648;8.473;-11.296;2.824;16.945;-2.824;11.297;-8.472;5.648;-14.121\n"+ //$NON-NLS-1$
"Salinas (-1/3);0;26.069;-10.427;15.642;-20.854;5.214;31.283;-5.213;20.856;-15.641;10.428;-26.068\n"+ //$NON-NLS-1$
"Schlick (Barbour);0;7.82;-3.91;5.865;-3.91;1.955;7.82;-1.955;7.82;-3.91;3.91;1.955\n"+ //$NON-NLS-1$
"Schlick (Dupont);0;17.11;-6.844;10.266;-13.688;3.422;20.532;-3.422;13.688;-10.266;6.844;3.422\n"+ //$NON-NLS-1$
"Schlick (Lange);0;10.385;-4.154;6.231;-8.308;2.077;12.462;-2.077;8.308;-6.231;4.154;6.475\n"+ //$NON-NLS-1$
"Schlick (Ratte);0;7.82;-3.91;5.865;-5.865;1.955;9.775;-1.955;7.82;-3.91;3.91;5.865\n"+ //$NON-NLS-1$
"Schlick (Schugk);0;13.685;-5.474;8.211;-10.948;2.737;16.422;-2.737;10.948;-8.211;5.474;19.159\n"+ //$NON-NLS-1$
"Schlick (Tessmer);0;9.775;-4.888;7.331;-4.888;2.444;9.775;-2.444;9.775;-4.888;4.887;5.865\n"+ //$NON-NLS-1$
"Schlick (Vogel);0;8.993;-5.474;8.211;-6.256;2.737;2.346;-2.737;10.948;-8.211;5.474;-4.301\n"+ //$NON-NLS-1$
"Schneegass I (1590);0;17.233;-6.893;10.34;-13.786;3.447;20.68;-3.446;13.787;-10.34;6.893;-17.233\n"+ //$NON-NLS-1$
"Schneegass II (1590);0;17.235;-3.761;10.341;-10.655;3.447;20.682;-0.314;13.788;-7.208;6.894;-14.102\n"+ //$NON-NLS-1$
"Schneegass III (1590);0;15.656;-4.319;10.198;-9.02;4.27;18.306;-1.449;11.105;-8.576;6.158;-14.463\n"+ //$NON-NLS-1$
"Silbermann (-1/6);0;8.147;-3.258;4.889;-6.517;1.63;9.777;-1.629;6.518;-4.888;3.259;-8.146\n"+ //$NON-NLS-1$
"Silbermann (1/6);0;9.775;-3.91;5.865;-7.82;1.955;11.73;-1.955;7.82;-5.865;3.91;-9.775\n"+ //$NON-NLS-1$
"Sorge;0;3.91;1.955;5.865;1.955;1.955;3.91;0;3.91;1.955;3.91;3.91\n"+ //$NON-NLS-1$
"Stanhope (1801);0;5.865;-3.91;9.775;0;5.865;3.91;-5.865;7.82;-1.955;11.73;1.955\n"+ //$NON-NLS-1$
"Syntonic comma (2-Split);0;22.484;3.91;15.641;-13.686;8.798;31.282;1.955;13.686;-4.888;17.596;-11.731\n"+ //$NON-NLS-1$
"Syntonic comma (4-Split);0;6.354;-6.844;10.264;-3.91;3.421;4.399;-3.422;8.309;-10.265;6.842;2.444\n"+ //$NON-NLS-1$
"Syntonic comma (5-Split);0;4.692;-1.173;7.038;1.173;2.346;3.519;-2.346;5.865;0;4.692;2.346\n"+ //$NON-NLS-1$
"Trost (Johann Caspar, 1677);0;3.421;-13.685;-3.421;-6.842;3.422;-6.842;-3.421;0;-3.421;-6.842;-10.263\n"+ //$NON-NLS-1$
"Valotti (1754);0;5.865;-3.91;5.865;0;1.955;3.91;-1.955;7.82;-1.955;3.91;1.955\n"+ //$NON-NLS-1$
"Van Zwolle;0;-9.775;3.91;-5.865;-15.64;-1.955;-11.73;1.955;-7.82;-17.595;-3.91;-13.685\n"+ //$NON-NLS-1$
"Veroli (Ordinaire);0;4.401;-6.844;10.266;-8.799;3.422;-1.464;-3.422;8.311;-8.799;6.844;-6.844\n"+ //$NON-NLS-1$
"Werckmeister I;0;1.955;-1.955;0;-3.91;3.91;0;-3.91;3.91;0;1.955;-7.82\n"+ //$NON-NLS-1$
"Werckmeister II;0;13.685;-3.91;9.775;-7.82;5.865;3.91;1.955;7.82;-1.955;3.91;-5.865\n"+ //$NON-NLS-1$
"Werckmeister III;0;7.82;3.91;11.73;1.955;3.91;5.865;1.955;9.775;0;7.82;3.91\n"+ //$NON-NLS-1$
"Werckmeister IV;0;6.981;3.91;7.539;-2.236;-5.307;5.026;1.955;5.584;2.513;6.09;-0.281\n"+ //$NON-NLS-1$
"Wiegleb;0;3.91;-1.955;5.865;-1.955;1.955;1.955;0;5.865;-3.91;3.91;0\n"+ //$NON-NLS-1$
"Wiegleb (1790);0;5.865;-0.977;8.798;0;2.933;3.911;0;7.82;-1.955;5.865;1.956\n"+ //$NON-NLS-1$
"Young I;0;5.865;-1.955;5.865;0;1.955;3.91;-1.955;5.865;-1.955;3.91;1.955\n"+ //$NON-NLS-1$
"Young II;0;1.955;-3.91;5.865;-3.91;1.955;0;-1.955;3.91;-5.865;3.91;-1.955\n"+ //$NON-NLS-1$
"Zarlino (-2/7);0;20.948;-8.38;12.569;-16.759;4.19;25.138;-4.19;16.758;-12.569;8.379;-20.949\n").getBytes()); //$NON-NLS-1$
				    			// Once closed, the new file is read back in the same try below, so
				    			// its rows go through the same parser as a file edited by hand.
				    			fout.close();
								
				    			fileOk = true;
								
							} else
							{
								// The same text as the default file, kept as a String so it can be
								// copied into shared memory when no disk file can be used.
								String s =
"Temperament;A;Bb;B;C;C#;D;Eb;E;F;F#;G;G#\n"+ //$NON-NLS-1$
"None (Equal, Perfect Oct);0;0;0;0;0;0;0;0;0;0;0;0\n"+ //$NON-NLS-1$
"Equal, Perfect Fourth;0;-0.391;-0.782;3.519;3.128;2.737;2.346;1.955;1.564;1.173;0.782;0.391\n"+ //$NON-NLS-1$
"Equal, Perfect Fifth;0;0.279;0.558;-2.514;-2.235;-1.956;-1.677;-1.397;-1.118;-0.838;-0.559;-0.28\n"+ //$NON-NLS-1$
"Equal, Stretched (1.0 Cent);0;0.083;0.167;-0.75;-0.667;-0.583;-0.5;-0.417;-0.333;-0.25;-0.167;-0.083\n"+ //$NON-NLS-1$
"Equal, Stretched (1.25 Cent);0;0.104;0.208;-0.938;-0.834;-0.73;-0.625;-0.521;-0.417;-0.313;-0.209;-0.105\n"+ //$NON-NLS-1$
"Equal, Stretched (1.5 Cent);0;0.125;0.25;-1.125;-1;-0.875;-0.75;-0.625;-0.5;-0.375;-0.25;-0.125\n"+ //$NON-NLS-1$
"Agricola (Martin, 1539, 1543, 1545);0;-9.775;3.91;-5.865;-13.686;-1.955;-9.776;1.955;-7.82;-15.641;-3.91;-11.731\n"+ //$NON-NLS-1$
"Ammerbach (1571);0;4.888;-1.955;5.865;-7.82;3.91;8.798;-1.955;3.91;-3.91;7.82;-9.775\n"+ //$NON-NLS-1$
"Ammerbach (1583, Interp. 1);0;8.225;3.91;6.135;-4.18;4.045;6.27;1.955;4.18;-0.135;8.09;-2.225\n"+ //$NON-NLS-1$
"Ammerbach (1583, Interp. 2);0;5.225;-2.09;6.135;-8.18;4.045;9.27;-2.045;4.18;-4.135;8.09;-10.225\n"+ //$NON-NLS-1$
"Bach (Billeter, Well-Tempered);0;2.933;-4.887;4.888;-2.932;4.888;0.978;-4.887;4.888;-4.887;4.888;-0.977\n"+ //$NON-NLS-1$
"Bach (Kelletats, 1966);0;5.214;-4.561;9.124;-0.651;4.563;3.259;-4.563;7.169;-2.606;9.126;1.304\n"+ //$NON-NLS-1$
"Bach (Kellner, 1977);0;4.301;-0.782;8.211;-1.564;2.737;2.346;-2.737;6.256;-3.519;5.474;0.391\n"+ //$NON-NLS-1$
"Bach (Kellner, Well-Tempered);0;5.864;-1.303;9.774;-0.001;3.258;3.909;-3.258;7.819;-1.956;6.516;1.954\n"+ //$NON-NLS-1$
"Bach (Klais);0;3.77;-5.7;7.491;-1.953;3.741;1.852;-4.878;5.651;-3.815;7.512;-0.02\n"+ //$NON-NLS-1$
"Bagpipe;0;0;3.9;0;-13.7;-1.9;0;2.0;0;0;-15.6;-31.2\n"+ //$NON-NLS-1$
"Barnes (1971);0;1.956;-1.955;2.933;-0.977;0.978;0;-0.977;3.911;-2.932;1.956;0.978\n"+ //$NON-NLS-1$
"Barnes (1977);0;5.865;0;5.865;0;1.955;3.91;-1.955;7.82;-1.955;3.91;1.955\n"+ //$NON-NLS-1$
"Bendeler (Fractions);0;6.546;3.91;10.456;0.681;-1.955;4.591;1.955;8.501;-1.274;3.229;2.636\n"+ //$NON-NLS-1$
"Bendeler III;0;1.955;-1.955;5.865;1.955;-1.955;0;1.955;3.91;0;1.955;3.91\n"+ //$NON-NLS-1$
"Bermudo (1555);0;-5.865;0;-1.955;-1.955;-1.955;-7.82;-1.955;-3.91;-3.91;0;0\n"+ //$NON-NLS-1$
"Bossart I;0;13.685;-4.888;5.865;-3.91;3.91;14.663;-3.91;9.775;-5.865;4.888;0\n"+ //$NON-NLS-1$
"Bossart II;0;10.753;1.955;5.865;0;0.978;14.663;0;9.775;-1.955;4.888;1.955\n"+ //$NON-NLS-1$
"Bossart III;0;10.753;-4.888;5.865;-0.978;3.91;11.73;-3.91;9.775;-2.933;4.888;2.932\n"+ //$NON-NLS-1$
"Bruder (1829);0;0.978;-4.887;2.933;-1.955;5.866;0;-5.865;1.955;-3.422;4.399;-0.977\n"+ //$NON-NLS-1$
"Comma - Temperament (1/10);0;0.98;-0.392;0.588;-0.784;0.196;1.176;-0.196;0.784;-0.588;0.392;-0.98\n"+ //$NON-NLS-1$
"Comma - Temperament (1/7);0;5.585;-2.234;3.351;-4.468;1.117;6.702;-1.117;4.468;-3.351;2.234;-5.585\n"+ //$NON-NLS-1$
"Comma - Temperament (1/8);0;3.665;-1.466;2.199;-2.932;0.733;4.398;-0.733;2.932;-2.199;1.466;-3.665\n"+ //$NON-NLS-1$
"Comma - Temperament (1/9);0;2.175;-0.87;1.305;-1.74;0.435;2.61;-0.435;1.74;-1.305;0.87;-2.175\n"+ //$NON-NLS-1$
"Comma - Temperament (2/9);0;14.12;-5.648;8.472;-11.296;2.824;16.944;-2.824;11.296;-8.472;5.648;-14.12\n"+ //$NON-NLS-1$
"Comma - Temperament (3/11);0;19.55;-7.82;11.73;-15.64;3.91;23.46;-3.91;15.64;-11.73;7.82;-19.55\n"+ //$NON-NLS-1$
"Diatonic (Chromatic addition);0;11.721;3.9;15.631;-13.696;19.541;31.272;1.945;13.676;5.855;17.586;-11.741\n"+ //$NON-NLS-1$
"Ganassi (1543);0;-1.046;3.91;15.641;4.442;-1.955;-3.001;1.955;13.686;12.641;17.596;6.397\n"+ //$NON-NLS-1$
"Goebel (1967);0;-0.051;-0.117;-0.169;0.109;0.208;0.128;0.118;-0.14;0.026;0.02;-0.019\n"+ //$NON-NLS-1$
"Grammateus (1518);0;-9.775;3.91;-5.865;-3.91;-1.955;0;1.955;-7.82;-5.865;-3.91;-1.955\n"+ //$NON-NLS-1$
"Just Tempered (Barbour);0;33.237;3.91;15.641;-13.686;19.551;31.282;1.955;13.686;5.864;17.596;-11.732\n"+ //$NON-NLS-1$
"Just Tempered (Schugk);0;33.237;3.91;15.641;-13.686;19.551;31.282;1.955;13.686;5.864;17.596;29.327\n"+ //$NON-NLS-1$
"Kelletat (1960);0;3.91;-5.865;7.82;-1.955;3.91;1.955;-4.887;5.865;-3.91;7.82;0\n"+ //$NON-NLS-1$
"Kelletat (1966);0;3.91;-5.865;7.82;-1.955;3.91;1.955;-3.91;5.865;-3.91;7.82;0\n"+ //$NON-NLS-1$
"Kellner;0;4.301;-0.782;8.211;-1.564;2.737;2.346;-2.737;6.256;-3.519;5.474;0.391\n"+ //$NON-NLS-1$
"Kircher;0;-7.82;3.91;15.64;-13.685;19.55;-9.775;1.955;13.685;5.865;17.595;-11.73\n"+ //$NON-NLS-1$
"Kirnberger I (1766);0;11.73;3.91;15.64;5.865;19.55;9.775;1.955;13.685;5.865;17.595;7.82\n"+ //$NON-NLS-1$
"Kirnberger II (1771);0;0.978;-6.843;4.888;-4.887;8.798;-0.977;-8.798;2.933;-4.888;6.843;-2.932\n"+ //$NON-NLS-1$
"Kirnberger II (1776);0;1.955;-7.82;5.865;-3.91;9.775;0;-9.775;3.91;-5.865;7.82;-1.955\n"+ //$NON-NLS-1$
"Kirnberger III (1779);0;6.354;-1.467;10.264;0.489;3.421;4.399;-3.422;8.309;0.488;6.842;2.444\n"+ //$NON-NLS-1$
"Lambert (1774);0;3.631;-2.793;4.19;-2.234;1.397;1.676;-1.396;5.586;-4.189;2.793;-0.279\n"+ //$NON-NLS-1$
"Lublin (1540);0;4.135;3.91;1.09;-13.686;-1.955;2.18;1.955;6.09;5.865;3.045;-11.731\n"+ //$NON-NLS-1$
"Malcolm (Alexander, 1721);0;4.955;3.91;15.641;20.596;19.551;13.154;1.955;13.686;18.641;17.596;11.199\n"+ //$NON-NLS-1$
"Marpurg I;0;11.73;3.91;15.64;5.865;19.55;9.775;1.955;13.685;5.865;17.595;7.82\n"+ //$NON-NLS-1$
"Marpurg II;0;9.775;0;-5.865;3.91;-1.955;7.82;1.955;-7.82;1.955;-3.91;5.865\n"+ //$NON-NLS-1$
"Marpurg III;0;-9.775;-13.685;-5.865;-9.775;-1.955;-5.865;1.955;-7.82;-11.73;-3.91;-7.82\n"+ //$NON-NLS-1$
"Marpurg IV;0;-9.775;-11.73;-5.865;-7.82;-1.955;-11.73;1.955;-7.82;-9.775;-3.91;-5.865\n"+ //$NON-NLS-1$
"Marpurg IX;0;1.955;3.91;-5.865;-3.91;-1.955;0;1.955;-1.955;0;-3.91;-1.955\n"+ //$NON-NLS-1$
"Marpurg V;0;3.91;-5.865;-5.865;-1.955;-1.955;1.955;1.955;-7.82;-3.91;-3.91;0\n"+ //$NON-NLS-1$
"Marpurg VI;0;1.955;3.91;-5.865;-3.91;-1.955;0;1.955;-7.82;-5.865;-3.91;-1.955\n"+ //$NON-NLS-1$
"Marpurg VII;0;-1.955;-3.91;1.955;0;-1.955;-3.91;1.955;0;-1.955;-3.91;1.955\n"+ //$NON-NLS-1$
"Marpurg VIII;0;1.955;-1.955;0;1.955;-1.955;0;1.955;-1.955;0;-3.91;-1.955\n"+ //$NON-NLS-1$
"Marpurg X;0;1.955;0;1.955;0;1.955;0;1.955;0;1.955;0;1.955\n"+ //$NON-NLS-1$
"Marpurg XI;0;-5.865;3.91;-5.865;0;-1.955;-3.91;1.955;-7.82;1.955;-3.91;-1.955\n"+ //$NON-NLS-1$
"Marpurg XII;0;-9.775;0;-7.82;3.91;-1.955;-11.73;-1.955;-7.82;1.955;-3.91;5.865\n"+ //$NON-NLS-1$
"Meantone;0;13.686;-5.864;8.798;-9.775;2.933;15.64;-2.932;11.731;-7.819;5.865;-10.752\n"+ //$NON-NLS-1$
"Meantone (-1/4) (LargeThird);0;17.108;-6.843;10.265;-13.686;3.422;20.53;-3.421;13.686;-10.265;6.843;-17.108\n"+ //$NON-NLS-1$
"Meantone (Homogeneous gradated);0;8.145;-3.258;4.887;-6.516;1.629;9.775;-1.629;6.516;-4.889;3.258;-8.145\n"+ //$NON-NLS-1$
"Meantone (Homogeneous third);0;20.95;-8.38;12.57;-16.76;4.19;25.14;-4.19;16.76;-12.57;8.38;-20.95\n"+ //$NON-NLS-1$
"Meantone (Homogeneous);0;11.73;-4.692;7.038;-9.384;2.346;14.076;-2.346;9.384;-7.038;4.692;-11.73\n"+ //$NON-NLS-1$
"Meantone (Small third);0;26.07;-10.428;15.642;-20.856;5.214;31.284;-5.214;20.856;-15.642;10.428;-26.07\n"+ //$NON-NLS-1$
"Meantone # (-1/4);0;-23.951;-6.843;10.265;-13.686;3.422;-20.529;-3.421;13.686;-10.265;6.843;-17.108\n"+ //$NON-NLS-1$
"Meantone b (-1/4);0;17.108;-6.843;10.265;27.373;3.422;20.53;-3.421;13.686;30.794;6.843;23.951\n"+ //$NON-NLS-1$
"Meister;0;0.978;-6.842;4.888;16.618;3.422;20.528;-3.421;2.933;14.663;6.843;18.573\n"+ //$NON-NLS-1$
"Mersenne (Fractions);0;11.73;3.91;15.64;-13.685;19.55;31.28;1.955;13.685;-15.64;17.595;29.325\n"+ //$NON-NLS-1$
"Mersenne (Marin, 1636);0;1.71;3.421;5.131;1.71;-1.711;-5.132;-8.553;-6.843;-5.132;-3.422;-1.711\n"+ //$NON-NLS-1$
"Naturally harmonious;0;33.237;3.91;15.641;27.372;19.551;31.282;1.956;13.686;5.864;17.596;29.327\n"+ //$NON-NLS-1$
"Naturally harmonious (Thirds);0;11.731;3.91;15.641;27.372;19.551;31.282;1.955;13.686;5.864;17.596;29.327\n"+ //$NON-NLS-1$
"Neidhardt (1724, Grosse Stadt);0;3.91;1.955;5.865;1.955;1.955;3.91;0;3.91;1.955;1.955;1.955\n"+ //$NON-NLS-1$
"Neidhardt (1732, Dorf);0;3.91;-1.955;5.865;0;3.91;1.955;-3.91;3.91;-1.955;5.865;0\n"+ //$NON-NLS-1$
"Neidthardt I;0;1.955;-1.955;5.865;0;1.955;1.955;-1.955;3.91;-1.955;3.91;1.955\n"+ //$NON-NLS-1$
"Neidthardt II;0;5.865;1.955;5.865;1.955;1.955;3.91;0;5.865;1.955;3.91;1.955\n"+ //$NON-NLS-1$
"Neidthardt III;0;3.91;1.955;5.865;1.955;1.955;3.91;0;3.91;1.955;3.91;1.955\n"+ //$NON-NLS-1$
"Organ of Freiberg (Silbermann-Orgel, 1985);0;3.91;-3.91;3.91;-5.865;0;1.955;-1.955;3.91;-5.865;1.955;-5.865\n"+ //$NON-NLS-1$
"Organ of Fribourg (Manderscheidt-Orgel, 1640);0;12.708;-4.887;7.82;-0.978;2.933;14.662;-4.887;8.798;-2.933;5.865;-10.752\n"+ //$NON-NLS-1$
"Organ of Hamburg (Schnitger-Orgel, 1993);0;7.429;-4.692;7.038;-5.083;2.346;3.128;-2.346;9.384;-7.038;4.692;-3.128\n"+ //$NON-NLS-1$
"Organ of Maihingen (Baumeister-Orgel, 1737);0;-1.955;-9.775;3.91;-10.752;2.933;9.775;-8.797;4.888;-12.707;5.865;-14.662\n"+ //$NON-NLS-1$
"Organ of Muri (Evangelien-Orgel);0;9.775;-5.864;8.798;-10.752;3.911;14.663;-2.932;10.753;-8.797;7.821;-11.73\n"+ //$NON-NLS-1$
"Organ of Niederbobritzsch (Goethel-Orgel);0;1.466;-5.865;0;-1.955;2.444;-1.955;-0.978;3.421;0.489;-0.977;-1.955\n"+ //$NON-NLS-1$
"Organ of Weingarten (Gabler-Orgel, 1750);0;10.665;-4.266;6.399;-8.532;2.133;12.798;-2.133;8.532;-6.399;4.266;-10.665\n"+ //$NON-NLS-1$
"Organ of Weingarten (Gabler-Orgel, 1983);0;6.354;-3.909;4.888;0;0.978;6.354;-0.977;3.91;-3.91;2.933;2.933\n"+ //$NON-NLS-1$
"Pythagorean;0;-9.775;3.91;-5.865;7.82;-1.955;-11.73;1.955;-7.82;5.865;-3.91;9.775\n"+ //$NON-NLS-1$
"Pythagorean (Fifth chain Ab - C#);0;-9.775;3.91;-5.865;7.82;-1.955;-11.73;1.955;-7.82;5.865;-3.91;-13.685\n"+ //$NON-NLS-1$
"Pythagorean (Fifth chain Bb - D#);0;-9.775;3.91;-5.865;7.82;-1.955;11.73;1.955;-7.82;5.865;-3.91;9.775\n"+ //$NON-NLS-1$
"Pythagorean (Fifth chain Cb - E);0;-9.775;-19.55;-5.865;-15.64;-1.955;-11.73;1.955;-7.82;-17.595;-3.91;-13.685\n"+ //$NON-NLS-1$
"Pythagorean (Fifth chain Db - F#);0;-9.775;3.91;-5.865;-15.64;-1.955;-11.73;1.955;-7.82;5.865;-3.91;-13.685\n"+ //$NON-NLS-1$
"Pythagorean (Fifth chain Ebb - G);0;13.685;3.91;17.595;7.82;-1.955;11.73;1.955;15.64;5.865;19.55;9.775\n"+ //$NON-NLS-1$
"Pythagorean (Fifth chain F - A#);0;13.685;3.91;-5.865;7.82;-1.955;11.73;1.955;-7.82;5.865;-3.91;9.775\n"+ //$NON-NLS-1$
"Pythagorean (Fifth chain Fb - A);0;-9.775;-19.55;-5.865;-15.64;-1.955;-11.73;-21.505;-7.82;-17.595;-3.91;-13.685\n"+ //$NON-NLS-1$
"Pythagorean (Fifth chain Gb - B);0;-9.775;3.91;-5.865;-15.64;-1.955;-11.73;1.955;-7.82;-17.595;-3.91;-13.685\n"+ //$NON-NLS-1$
"Pythagorean (Perfect);0;11.73;3.91;15.64;7.82;19.55;11.73;1.955;13.685;5.865;17.595;9.775\n"+ //$NON-NLS-1$
"Pythagorei comma (3-Split);0;5.865;3.91;9.775;0;-1.955;3.91;1.955;7.82;-1.955;3.91;1.955\n"+ //$NON-NLS-1$
"Pythagorei comma (4-Split);0;1.955;-1.955;5.865;1.955;-1.955;0;1.955;3.91;0;1.955;3.91\n"+ //$NON-NLS-1$
"Pythagorei comma (5-Split);0;4.301;-5.474;8.211;-1.564;2.737;2.346;-2.737;6.256;-3.519;5.474;0.391\n"+ //$NON-NLS-1$
"Pythagorei comma (6+12-Split);0;7.82;-3.91;5.865;-3.91;1.955;7.82;-1.955;7.82;-3.91;3.91;-3.91\n"+ //$NON-NLS-1$
"Pythagorei comma (6-Split);0;1.955;-3.91;5.865;-3.91;1.955;0;-1.955;3.91;-5.865;3.91;-1.955\n"+ //$NON-NLS-1$
"Rameau I;0;7.82;-7.82;11.73;-3.91;3.91;0;-3.91;15.64;-5.865;7.82;-1.955\n"+ //$NON-NLS-1$
"Rameau II (-1/4);0;4.562;-6.843;10.265;-2.933;3.422;-4.561;-3.421;13.686;-4.888;6.843;-0.978\n"+ //$NON-NLS-1$
"Ramis de Pareia (1482);0;11.731;3.91;15.641;7.82;-1.955;9.776;1.955;13.686;5.865;17.596;7.821\n"+ //$NON-NLS-1$
"Reinhard (Andreas, 1604);0;-1.046;3.91;15.641;14.596;19.551;8.352;1.955;13.686;12.641;17.596;6.397\n"+ //$NON-NLS-1$
"Rossi (-1/5);0;11.731;-4.693;7.039;-9.385;2.346;14.078;-2.346;9.385;-7.039;4.693;-11.731\n"+ //$NON-NLS-1$
"Rossi (-2/9);0;14.121;-5.648;8.473;-11.296;2.824;16.945;-2.824;11.297;-8.472;5.648;-14.121\n"+ //$NON-NLS-1$
"Salinas (-1/3);0;26.069;-10.427;15.642;-20.854;5.214;31.283;-5.213;20.856;-15.641;10.428;-26.068\n"+ //$NON-NLS-1$
"Schlick (Barbour);0;7.82;-3.91;5.865;-3.91;1.955;7.82;-1.955;7.82;-3.91;3.91;1.955\n"+ //$NON-NLS-1$
"Schlick (Dupont);0;17.11;-6.844;10.266;-13.688;3.422;20.532;-3.422;13.688;-10.266;6.844;3.422\n"+ //$NON-NLS-1$
"Schlick (Lange);0;10.385;-4.154;6.231;-8.308;2.077;12.462;-2.077;8.308;-6.231;4.154;6.475\n"+ //$NON-NLS-1$
"Schlick (Ratte);0;7.82;-3.91;5.865;-5.865;1.955;9.775;-1.955;7.82;-3.91;3.91;5.865\n"+ //$NON-NLS-1$
"Schlick (Schugk);0;13.685;-5.474;8.211;-10.948;2.737;16.422;-2.737;10.948;-8.211;5.474;19.159\n"+ //$NON-NLS-1$
"Schlick (Tessmer);0;9.775;-4.888;7.331;-4.888;2.444;9.775;-2.444;9.775;-4.888;4.887;5.865\n"+ //$NON-NLS-1$
"Schlick (Vogel);0;8.993;-5.474;8.211;-6.256;2.737;2.346;-2.737;10.948;-8.211;5.474;-4.301\n"+ //$NON-NLS-1$
"Schneegass I (1590);0;17.233;-6.893;10.34;-13.786;3.447;20.68;-3.446;13.787;-10.34;6.893;-17.233\n"+ //$NON-NLS-1$
"Schneegass II (1590);0;17.235;-3.761;10.341;-10.655;3.447;20.682;-0.314;13.788;-7.208;6.894;-14.102\n"+ //$NON-NLS-1$
"Schneegass III (1590);0;15.656;-4.319;10.198;-9.02;4.27;18.306;-1.449;11.105;-8.576;6.158;-14.463\n"+ //$NON-NLS-1$
"Silbermann (-1/6);0;8.147;-3.258;4.889;-6.517;1.63;9.777;-1.629;6.518;-4.888;3.259;-8.146\n"+ //$NON-NLS-1$
"Silbermann (1/6);0;9.775;-3.91;5.865;-7.82;1.955;11.73;-1.955;7.82;-5.865;3.91;-9.775\n"+ //$NON-NLS-1$
"Sorge;0;3.91;1.955;5.865;1.955;1.955;3.91;0;3.91;1.955;3.91;3.91\n"+ //$NON-NLS-1$
"Stanhope (1801);0;5.865;-3.91;9.775;0;5.865;3.91;-5.865;7.82;-1.955;11.73;1.955\n"+ //$NON-NLS-1$
"Syntonic comma (2-Split);0;22.484;3.91;15.641;-13.686;8.798;31.282;1.955;13.686;-4.888;17.596;-11.731\n"+ //$NON-NLS-1$
"Syntonic comma (4-Split);0;6.354;-6.844;10.264;-3.91;3.421;4.399;-3.422;8.309;-10.265;6.842;2.444\n"+ //$NON-NLS-1$
"Syntonic comma (5-Split);0;4.692;-1.173;7.038;1.173;2.346;3.519;-2.346;5.865;0;4.692;2.346\n"+ //$NON-NLS-1$
"Trost (Johann Caspar, 1677);0;3.421;-13.685;-3.421;-6.842;3.422;-6.842;-3.421;0;-3.421;-6.842;-10.263\n"+ //$NON-NLS-1$
"Valotti (1754);0;5.865;-3.91;5.865;0;1.955;3.91;-1.955;7.82;-1.955;3.91;1.955\n"+ //$NON-NLS-1$
"Van Zwolle;0;-9.775;3.91;-5.865;-15.64;-1.955;-11.73;1.955;-7.82;-17.595;-3.91;-13.685\n"+ //$NON-NLS-1$
"Veroli (Ordinaire);0;4.401;-6.844;10.266;-8.799;3.422;-1.464;-3.422;8.311;-8.799;6.844;-6.844\n"+ //$NON-NLS-1$
"Werckmeister I;0;1.955;-1.955;0;-3.91;3.91;0;-3.91;3.91;0;1.955;-7.82\n"+ //$NON-NLS-1$
"Werckmeister II;0;13.685;-3.91;9.775;-7.82;5.865;3.91;1.955;7.82;-1.955;3.91;-5.865\n"+ //$NON-NLS-1$
"Werckmeister III;0;7.82;3.91;11.73;1.955;3.91;5.865;1.955;9.775;0;7.82;3.91\n"+ //$NON-NLS-1$
"Werckmeister IV;0;6.981;3.91;7.539;-2.236;-5.307;5.026;1.955;5.584;2.513;6.09;-0.281\n"+ //$NON-NLS-1$
"Wiegleb;0;3.91;-1.955;5.865;-1.955;1.955;1.955;0;5.865;-3.91;3.91;0\n"+ //$NON-NLS-1$
"Wiegleb (1790);0;5.865;-0.977;8.798;0;2.933;3.911;0;7.82;-1.955;5.865;1.956\n"+ //$NON-NLS-1$
"Young I;0;5.865;-1.955;5.865;0;1.955;3.91;-1.955;5.865;-1.955;3.91;1.955\n"+ //$NON-NLS-1$
"Young II;0;1.955;-3.91;5.865;-3.91;1.955;0;-1.955;3.91;-5.865;3.91;-1.955\n"+ //$NON-NLS-1$
"Zarlino (-2/7);0;20.948;-8.38;12.569;-16.759;4.19;25.138;-4.19;16.758;-12.569;8.379;-20.949\n"; //$NON-NLS-1$
								
								
								// The region is sized at eight bytes per character of s. The text
								// is ASCII, so this is more than the bytes written below.
								efile = new MemoryFile("datuner_temperaments.csv", s.length()*8); //$NON-NLS-1$
								
								if (efile != null)
								{
									// The text is written from the start of the region, and the
									// stream is closed before the read below opens a fresh input
									// stream on the same region.
									OutputStream o = efile.getOutputStream();
									
									o.write(s.getBytes());
									
									o.close();
									
									fileOk = true;
								}
							}
						}
					} catch (Exception e)
					{
						// A failure here leaves fileOk false, so nothing is read on this try.
						logWarning("Could not get temperament offsets"); //$NON-NLS-1$
						
						// Give up on further tries once the in-memory copy fails too
						if (f == null) fileTry = 100;
					}
				}
				
				// Reached with a source on disk (f, on try 0) or in memory (efile, on try 1); only
				// one of them is set on a given try.
				if (fileOk)
				{
					try
					{
						DataInputStream in = null;
						BufferedReader br = null;
						String strLine = null;
						LinkedList<Entry> newEntries = null;
						FileInputStream fstream = null;
						InputStream istream = null;
						
						if (MainApplication.getInstance() != null)
						{
							if (f != null)
							{
								// fstream is kept separately so that it is closed again after this
								// block. A second close on a FileInputStream has no effect.
								fstream = new FileInputStream(f);
								istream = fstream;
								
							} else
							if (efile != null)
							{
								istream = efile.getInputStream();
							}
							
							if (istream != null)
							{
								in = new DataInputStream(istream);
								// Decodes with the platform default charset, which matches the
								// getBytes calls that wrote the text.
								br = new BufferedReader(new InputStreamReader(in));
								// Rows go into a new list that is swapped in only after the whole
								// source has been read, so readers never see a half-filled list.
								newEntries = new LinkedList<>();
								// Counts every physical line, including the header and bad rows;
								// this count is what Entry receives as r.
								int count = 0;

								while ((strLine = br.readLine()) != null)
								{
									// The first line is the column header
									if (count != 0)
									{
										Entry e;
										
										e = null;
										
										try
										{
											// split(";") drops trailing empty fields, so a row
											// such as "X;0;;;" becomes ["X","0"] and Entry rejects
											// it. Names are not unquoted beyond the removal of '"'
											// characters in Entry, so a semicolon inside a quoted
											// name still splits the row.
											e = new Entry(strLine.split(";"), count); //$NON-NLS-1$
										} catch (Exception err)
										{
										}
										
										// A row that fails to parse is dropped without any
										// warning, and every later entry moves down one index. For
										// example, if the third data row is bad, the fourth
										// becomes index 2.
										if (e != null)
										{
											newEntries.add(e);
										}
									}
									
									++count;
								}
								
								in.close();
								istream.close();
								br.close();
								
								// Publishes the new list with a single reference assignment.
								// loading is cleared right after, so getters stop waiting and see
								// the list.
								entries = newEntries;
								loading = false;
								
								// Ends the loop, so try 1 is skipped when the disk file was read.
								loaded = true;
							}
						}
						
						if (fstream != null)
						{
							fstream.close();
						}
					} catch (Exception e)
					{
						// A read failure leaves loaded false, so after try 0 the loop falls back
						// to the in-memory copy.
						logWarning("Could not get temperament offsets"); //$NON-NLS-1$
					}
				}
			}
			
			// After the load, a temperament parameter with a value above 0 is re-sent to its
			// receivers so they can fetch offsets from the table that now exists. Value 0 is not
			// re-sent; in the default table index 0 is the all-zero row, the same as the fallback.
			DspParams.DspParam temperament = params.findParam("temperament", 0);
			if ((temperament != null) && (temperament.value.getIntValue() > 0))
			{
				temperament.notifyReceivers();
			}
			
		} catch (Exception e)
		{
			logWarning("Could not get temperament offsets"); //$NON-NLS-1$
		}
		
		// Cleared even when nothing was loaded, so getters do not keep waiting on a load that has
		// ended.
		loading = false;
	}

	/**
	 * Returns the number of loaded entries. While a load is running it waits up to about ten
	 * seconds, as 100 polls of 100 ms.
	 */
	public int getCount()
	{
		// Without a list the count is 1, so callers still get a one-item range whose index 0 gives
		// "Equal" from getName and zeros from getOffsets.
		int n = 1;
		
		/*
		 * Wait a while in case we're starting up...
		 */
		if (loading)
		{
			// Stops as soon as loading turns false. An interrupt only cuts one sleep short, and
			// the loop keeps polling.
			for (int i=0; (i<100) && loading; i++)
			{
				try
				{
					Thread.sleep(100);
				} catch (InterruptedException e)
				{
					;
				}
			}
		}
		
		// An empty list, as left by the clear on app_state 7, gives 0 here, not 1.
		if (entries != null)
		{
			// Locked so that size is not read while onParamChanged clears the list.
			synchronized (entries)
			{
				n = entries.size();
			}
		}
		
		return n;
	}
		
	/**
	 * One parsed CSV row: the name from the first field and the twelve offsets from the next
	 * twelve fields, in header column order starting at A.
	 */
	static class Entry
	{
		/**
		 * Index 0 is the A column and index 11 is G#, following the header order A, Bb, B, C, C#,
		 * D, Eb, E, F, F#, G, G#.
		 */
		float[]					offsets;
		/**
		 * Scratch buffer for the name: at most 63 name bytes plus a terminating 0.
		 */
		byte[]					nameBytes;
		String					name;
		
		/**
		 * Throws for a row with fewer than 13 fields or with an offset that HelperMath.parseNumber
		 * rejects; fields after the thirteenth are ignored.
		 */
		public Entry(String[] s, int r) throws Exception
		{
			int						x;
			
			offsets = new float[12];
			nameBytes = new byte[64];
			
			// For example, "Foo;1;2" splits into 3 parts and is rejected here.
			if (s.length < 13)
			{
				throw new Exception();
			}
			int j=0;
			byte[] sb = s[0].getBytes();
			// Copies the name's bytes, skipping every '"' and stopping after 63 bytes. For
			// example, the field "Kellner" in quotes yields Kellner, with j ending at 7.
			for (int i=0; j < nameBytes.length-1 && i < sb.length; i++)
			{
				if (sb[i] != '"')
				{
					nameBytes[j++] = sb[i];
					// Keeps a 0 after the last copied byte. j is at most 63, so this write stays
					// inside the 64-byte buffer.
					nameBytes[j] = 0;
				}
			}
			
			// Built from the first j bytes in the default charset; a name that is empty or made
			// only of quotes gives an empty string.
			name = new String(nameBytes, 0, j);
			for (x=0; x<12; x++)
			{
				try
				{
					// Field x+1 goes to offsets[x], so s[1], the A column, lands in offsets[0].
					offsets[x] = (float) HelperMath.parseNumber(s[x+1]);
				} catch (Exception e)
				{
					// Rethrown so that the caller drops the whole row instead of keeping a partly
					// filled entry.
					throw e;
				}
			}
		}
	}

	/**
	 * Reacts only to app_state; other keys are ignored, and so are all app_state values except 7.
	 */
	@Override public void onParamChanged(DspParams params, DspParams.DspParam changedParam)
	{
		if (changedParam.getKey().equals("app_state")) //$NON-NLS-1$
		{
			// The int value of app_state selects the action.
			switch (changedParam.value.getIntValue())
			{
			case 7:
			{
				// Release the loaded table once the app reaches this state
				DaTunaTuner tuner = DaTunaTuner.getInstance();
				// Cleared at once on this thread, so getInstance returns null from here on. The
				// list itself is emptied later in the background, and any holder of the old
				// instance then sees 0 entries.
				instance = null;
				// The clear runs on the tuner's background thread. A getter that already holds the
				// list's lock finishes before the clear starts.
				tuner.postToBackground(new Runnable()
				{
					@Override public void run()
					{
						try
						{
							// Reads the field once into a local so that the null check and the
							// lock use the same list.
							LinkedList<Entry> list = entries;
							if (list != null)
							{
								synchronized (list)
								{
									// Clears the list in place, under the same lock the getters
									// use, instead of replacing the reference.
									list.clear();
								}
							}
						} catch (Exception e)
						{
							logWarning("Could not clear temperaments"); //$NON-NLS-1$
						}
					}});
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Returns the twelve offsets of entry i. It returns twelve zeros when no list is loaded or i
	 * is past the end, and null when an exception occurs.
	 */
	public float[] getOffsets(int i)
	{
		float[] off = null;
		
		/*
		 * Wait just a smidgeon for it to load
		 */
		try
		{
			// A fresh zero array on each call. A found entry instead returns that entry's own
			// array, which is shared with the list.
			off = new float[] {  0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
			
			// Sleeps once for 15 ms, unlike getCount's wait of up to ten seconds, so an early call
			// can still get the zero fallback.
			if (loading)
			{
				try
				{
					Thread.sleep(15);
				} catch (InterruptedException e)
				{
					;
				}
			}
			if (entries != null)
			{
				synchronized (entries)
				{
					int n = entries.size();
					// The n > 0 test keeps an emptied list on the fallback. A negative i passes
					// this check, get throws, and the catch below returns null.
					if ((n > 0) && (i < n))
					{
						off = entries.get(i).offsets;
					}
				}
			}
			
		} catch (Exception e)
		{
			logWarning("Could not get temperament offsets"); //$NON-NLS-1$
			// null, not the zero array, is what a failed lookup returns.
			off = null;
		}
		
		return off;
	}

	/**
	 * Returns the name of entry i, or "Equal" when nothing is loaded or i is at or past the end.
	 */
	public String getName(int i)
	{
		String name = "Equal"; //$NON-NLS-1$
		
		if (loading)
		{
			try
			{
				// The same single 15 ms wait as in getOffsets.
				Thread.sleep(15);
			} catch (InterruptedException e)
			{
				;
			}
		}
		
		if (entries != null)
		{
			synchronized (entries)
			{
				// Unlike getOffsets there is no catch here: a negative i reaches get and the
				// exception goes to the caller, so i must be 0 or more.
				if (i < entries.size())
				{
					name = entries.get(i).name;
				}
			}
		}
		
		return name;
	}
}
