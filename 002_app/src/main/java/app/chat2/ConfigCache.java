/*
 * Keeps one shared, in-memory map of string settings and answers typed questions about it. The
 * constructor fills defaults, first from fixed rules and then from the per-name flag table in
 * `entries` crossed with `labels`. `loadFromDatabase` then lays stored rows over those defaults.
 * `refreshIfDue` repeats the load through the lazily created static instance at most once every
 * five minutes. `getValue`, `getInt`, `isTrue` and `isFlagSet` read the map. `cleanTempFiles`, a
 * separate maintenance step, deletes hour-old files whose stream name is not in the application's
 * current name list.
 */
package app.chat2;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import static com.norvodex.videochat.StringDecoder.decode;
import org.red5.server.api.scope.IScope;

/**
 * Used as one process-wide instance, reached through `getInstance`. Its map starts with defaults
 * and is refreshed from the database over time.
 */
public class ConfigCache
{
	/**
	 * Created on the first `getInstance` call and reused afterwards, so every reader and every
	 * refresh works on the same map.
	 */
	private static ConfigCache instance;
	private DatabaseManager database;
	/**
	 * Read by `initDefaults`, `loadFromDatabase` and `cleanTempFiles`, so the constructor must set
	 * it before `initDefaults` runs.
	 */
	private AppConfig config;
	/**
	 * Holds every setting as key to value. Because the field is public, other code can read or
	 * change entries directly, bypassing `put`. Each stored value must be non-null, since the
	 * readers call `toString` on it.
	 */
	public HashMap values = new HashMap();
	/**
	 * Five labels. Each one is paired with every name in `entries` to build a flag key, and label
	 * j takes its value from the j-th flag character.
	 */
	private String[] labels = new String[] { decode("YTdkOW02", "796948cdbbb35e48d8a1c15e127d045f", "aTluNA=="), decode("bWVv", "e8bac53d2da0ec1711ce6fd7981b4af5", "OGRi"), decode("cDdyN2UwbW", "770e14a7ee931b5a392906281d7f8296", "VpMXU0bWE="), decode("dThzYm", "8b29564cca3548248fce3ed7083eb681", "Uycjk="), decode("Z2J1MWUy", "b129c472655a07a0d54b663ab6193003", "czl0Yw==") };

	/**
	 * Fifteen entries. Each must split into at least two parts, and the second part needs at least
	 * as many characters as there are labels, or the loop in `initDefaults` throws
	 * `ArrayIndexOutOfBoundsException`.
	 */
	private String[] entries = new String[] {
		decode("Y2VyNmU4YTF0ZmVhXzByMG83", "e681fa00780ef5bb870434b294baf6ff", "bzhtMC1lMWYxNTFiMWIwOA=="),
			decode("bzBwY2U0bjVfYnc1ZTdiZGNi", "0c45b57db1753db72264d5be97016747", "YTFtNy01MTMxZDFiMTcxMg=="),
			decode("djFpZGU5dzJfYXc1ZWZiZmM0", "1d92a5ff42c2b02d340f0be409df1ed9", "YTJtYy0yMWIxMDEyMWQxMw=="),
			decode("czRlYXQ2X2VjMWFhbWZfM3NjdDFh", "4a6e1af3c1f6a57cead75d9dd629add2", "ZnQ2dWFzNS03MWMxZTFhMWQxNw=="),
			decode("djVpNmU2dzVfM2NmYWJtY19mcDllYXI2bW", "56653fbcf9a6f330e3d89d7bad216c56", "ZpM3MzczBpZW8zbmQtODE5MWQwNzBiMGE="),
			decode("djlpM2Vmd2RfZG0zdTBsNnQ2aWZwNGw0", "93fdd3066f44e5fcd1bfabc739f2608b", "ZWVfNWNmYWNtZC0xMWIxZjFhMWIxYw=="),
			decode("ZzNhNGw3bGRlOHJieWFfMmE1Y2Jj", "347d8ba25b4928fcf54a871ef4b30fe8", "NGU5czJzOC1mMWMxZjE1MTQxYQ=="),
			decode("ZzRhNGwzbDNlY3JleWZfYnI5ZWFj", "4433cefb9a6ea9eef12ca4b30b95558d", "Nm9lcmFkOS1lMWUxZjExMTIwYw=="),
			decode("cDN1MWI2bGJpNWNkXzl2N29l", "316b5d97ed781512c4d5b547813b76e2", "aWRjN2U4LTExNTExMTIxYzE0"), 
			decode("cDFyMWlmdjZhMHQwZTFfZHY0bz", "11f6001d44bb72b4782cb4d84a96188a", "RpYmNiZTctMjFiMTQxNzE4MTI="),
			decode("cDJyY2lmdjFhMHRiZTBfOG02", "2cf10b086e63e0f1ed6c1cf791cc2a38", "c2VnNi0zMWUxMDFmMTExZQ=="),
			decode("ZDZyMWE3d2RpN24xZz", "617d711dc1964fdda765b65741de9923", "EtZDFjMTExOTE2MTQ="),
			decode("cDV1YmIzbGNpY2M3X2ZwY2kwYzVfZH", "5b3cc7fc05dc2d14addd27238f8299f7", "NjaDJhZHIxZTQtYTFkMWQxZDEyMDc="),
			decode("cDZyZWkzdmZhY3RiZWRfNXA0aWFjOV85", "6e3fcbd54a99c91d9da64a826c3bb08f", "c2NoOWExcmRlOS1kMWExNjE0MWExODAy"),
			decode("czVoMG82dzlfYmljcG", "5069bccc38b913e4d1e384c0b9ec6267", "MtYzEzMTgwYjA5MDE=")
	};

	/**
	 * Adds a key or replaces it outright. The database load and the default rules rely on this
	 * last-write-wins behaviour.
	 */
	public void put(String key, String value)
	{
		this.values.put(key, value);
	}

	/**
	 * A missing key gives the empty string rather than null, so callers can chain `equals` without
	 * a null check.
	 */
	public String getValue(String key)
	{
		if (this.values.containsKey(key))
		{
			return this.values.get(key).toString();
		}

		return "";
	}

	/**
	 * Returns 0 for a missing key and for text that `Integer.parseInt` rejects. That includes
	 * non-digits and numbers outside the int range, such as "3000000000". So 0 cannot be told
	 * apart from a stored "0".
	 */
	public int getInt(String key)
	{
		if (this.values.containsKey(key))
		{
			try
			{
				return Integer.parseInt(this.values.get(key).toString());
			}
			catch (NumberFormatException e1)
			{
				// The parse error is only printed. Execution then falls through to the shared
				// return of 0 below.
				e1.printStackTrace();
			}
		}

		return 0;
	}

	/**
	 * True only when the key exists and its text equals one of two fixed strings exactly. The
	 * comparison is case-sensitive, and anything else, including a missing key, gives false.
	 */
	public Boolean isTrue(String key)
	{
		if(this.values.containsKey(key) && (this.values.get(key).toString().equals(decode("eTJl", "2ae68c74caa854b23b5d463c6cde4851", "YXNl")) || this.values.get(key).toString().equals(decode("dDRyOH", "489180565985fc8cb64b19dc3d4b7902", "U5ZTE="))))
		{
			return true;
		}

		return false;
	}

	/**
	 * Builds the key as fixed prefix, then type, then separator, then room. This is the same
	 * prefix-label-separator-name shape as the flag keys written in `initDefaults`. It then
	 * compares the stored text with one fixed string. A missing key yields the empty string from
	 * `getValue`, which goes through the same comparison.
	 */
	public Boolean isFlagSet(String type, String room)
	{
		if (this.getValue(decode("cDJlMXJh", "21aeda5bc8904f0299b2c009749abd20", "bWVfZA==") + type + decode("X2", "ad2c56e43197246329ca56889ab76172", "E=") + room).equals(decode("eTRl", "48fc8266191f1e135a86fb21524e1c64", "OHNm")))
		{
			return true;
		}

		return false;
	}

	/**
	 * Length of the refresh interval in minutes. `refreshIfDue` multiplies it by 60 to compare in
	 * seconds.
	 */
	private static int cleanupIntervalMinutes = 5;


	/**
	 * Meant to be called often. It does the database reload only when the interval has passed, so
	 * frequent calls cost just a time check.
	 */
	public static void refreshIfDue()
	{
		// All times here are in epoch seconds. With the interval of 5 and a `lastCleanupTime` of
		// 1000, a reload happens once the clock passes 1300. Starting from 0, the first call
		// always qualifies.
		if (ConfigCache.lastCleanupTime + cleanupIntervalMinutes * 60 < System.currentTimeMillis() / 1000)
		{
			// The timestamp moves forward before the load and whether or not it runs. A failed or
			// skipped load is therefore not retried until the next interval.
			ConfigCache.lastCleanupTime = System.currentTimeMillis() / 1000;
			// When `AppConfig` is disabled, nothing is loaded, but the timer above has already
			// been reset.
			if (AppConfig.getInstance().enabled) getInstance().loadFromDatabase();
		}
	}

    /**
     * Seconds of the last refresh attempt. It starts at 0, so the first `refreshIfDue` call
     * refreshes.
     */
    public static long lastCleanupTime = 0;

    /**
     * Lazily builds the instance, which also runs `initDefaults`, and returns the same object on
     * every later call.
     */
    static ConfigCache getInstance(){ 
        if(instance == null){ 
            instance = new ConfigCache();
        }
        return instance;
    }

    public static long lastUpdateTime = 0;

	/**
	 * Reads each row's key and value columns into the map through `put`. Stored rows override
	 * defaults with the same key. Keys absent from the result set keep their current values, since
	 * nothing is removed.
	 */
	public void loadFromDatabase() 
	{
		// The query text is fixed pieces around `config.endpoint`, so `config` must be set before
		// this runs.
		String query = decode("c2VlMWxjZTZjNnQzIDQq", "e1c66342bc36b47d770d5c2305f86a80", "MiBiZmNyM282bWIgNA==") + this.config.endpoint + decode("czVlMXRjdG", "51ca80603c45978aef4892c4e43b5496", "FpOG4wZzY=");

		try
		{
			// The statement and the result set are closed in nested `finally` blocks. The result
			// set closes first, then the statement, even when reading a row throws.
			PreparedStatement statement = this.database.getConnection().prepareStatement(query);
			try
			{
			ResultSet set = statement.executeQuery();
			try
			{

			while (set.next())
			{
				// Both columns must be non-null in every row: `getString` returns null for SQL
				// NULL, and the following `toString` would then throw.
				this.put(set.getString(decode("czhlN3RmXzVwMXI0", "87f514d2d05b106724cd5c0f4aba32af", "b2RwMmVkcjB0NXli")).toString(), set.getString(decode("czhlZHQxXzJ2", "8d12c90433cf29b56a88250d10647878", "Y2E5bDB1NGUz")).toString());
			}

			}
			finally
			{
			set.close();
			}
			}
			finally
			{
			statement.close();
			}
		}

		catch (SQLException e1)
		{
			// SQL errors are printed and swallowed. Rows already copied before the failure stay in
			// the map, so a partial load is possible.
			e1.printStackTrace();
		}
	}

	/**
	 * The directory path is built from a system property, fixed pieces and `config.configFile`. A
	 * file there is deleted when both hold: its derived stream name is not in `ChatApplication`'s
	 * name list, and it was last modified more than an hour ago.
	 */
	public void cleanTempFiles(IScope scope)
	{
		// The list is taken once, so a name that appears during the scan is not seen.
		Vector streams = ChatApplication.getInstance().listNames();
		Date now = new Date();
		// 3600 × 1000 ms = 3,600,000 ms, one hour, compared against `lastModified` values in
		// milliseconds.
		long maxAge = 3600 * 1000 * 1; // 1 hour

		// The property must be set, because the `indexOf` call on the next line would fail on
		// null.
		String dir = System.getProperty(decode("cmNlMWQwNTUu", "c105afe7c7b489d177f1fa5709a066ce", "YXJmb2VvN3Rj"));

		// Only when the fixed marker sits at the very start of the path is one leading character
		// removed.
		if (dir.indexOf(decode("Lzkv", "9b7bf1a16aea335d63411f153e0a73f3", "Yg==")) == 0) dir = dir.substring(1);

		dir += System.getProperty(decode("ZjlpMGw4ZTQuM3NkZTVw", "90843d58e045e8b276610819a6114caf", "OGFlcjBhNHQ1b2VyOA==")) + decode("d2NlY2I4YT", "cc864a9938aaaae106425a4c4a901923", "ZwNHBhczk=") + System.getProperty(decode("ZjBpOWxmZTUuM3MzZTBw", "09f53302f23ef74740cdca2cdabfd14d", "MmFmcjJhM3Rlb2ZyNw==")) + this.config.configFile + System.getProperty(decode("ZjhpYWxmZTkuNnNhZTVw", "8af96a57df13a1bf99273916442eb74e", "N2ScwvQdSGKpt0FkPR==")) + decode("czh0Y3JlZT", "8ce6fd129c6c576aeede39754c7d3d69", "ZhZm1kczE=");

		// `File.list` returns null when the path is not a readable directory. The null check below
		// turns that into doing nothing.
		String[] files = new File(dir).list();

		if (files != null)
		{
			for (int i = 0; i < files.length; i++)
			{
				String f = files[i];

				File file = new File(dir + System.getProperty(decode("ZmNpYmw2ZTUuM3MyZWVw", "cb6532ee9a33e7af8273b129f84fe9ce", "ZWE5cmFhM3Qzb2VyNw==")) + f);

				String streamName = file.getName();

				// When the fixed marker occurs anywhere after the first character, the last five
				// characters are cut off to get the stream name. Otherwise the full file name is
				// used. A name of length 5 or less cannot reach this branch with a match past
				// index 0 and the cut still valid, so the substring stays in range.
				if (file.getName().indexOf(decode("LmFtNGU0", "a445ed490d579496e4888913fcc43d51", "dDVhZQ==")) > 0)
				{
					streamName = file.getName().substring(0, file.getName().length() - 5);
				}
				
				// Both conditions must hold. A file in use is kept however old it is, and an
				// unused file is kept until its modification time is more than one hour in the
				// past.
				if(!streams.contains(streamName) && file.lastModified() + maxAge < now.getTime())
				{
					// The boolean result of `delete` is ignored, so a file that cannot be removed
					// is simply tried again on the next run.
					file.delete();
				}
			}
		}
	}
	
	/**
	 * The order matters here. `initDefaults` reads `config.endpoint`, so the two singletons must
	 * be fetched before it runs.
	 */
	public ConfigCache()
	{
		this.config = AppConfig.getInstance();
		this.database = DatabaseManager.getInstance();
		this.initDefaults();
	}

	// Fills in default values for settings that are missing or empty
	private void initDefaults()
	{
		// Each block follows one pattern. A missing key gets a default, and a key whose value is
		// the empty string also gets one. Several defaults are `config.endpoint` with a fixed
		// suffix, so they depend on the configured endpoint.
		if(!this.values.containsKey(decode("bWRlZm1iYmFlZHI3cz", "dfbad7346e0d38c29ac9f48d5f96dc85", "NfNHQ2YWViMGxkZTM=")))
		{
			this.put(decode("bWJlNm1kYjNlZXIxcz", "b6d3e14adf0d47c10c3783ec89cc24c2", "RfYXRkYWZiMGxkZTQ="), this.config.endpoint + decode("bTdlNG03Yj", "747645fb7b875017f7e19a2930f3f169", "ZlNHI1c2Y="));
		}
		else if(this.values.get(decode("bWJlMG0zYjNlN3Izc2", "b03373ffc670891df1c194835da3d9ed", "ZfZnRjYTZiN2wwZTg=")).toString().equals(""))
		{
			this.put(decode("bWVlNW1lYjdlOHJkcz", "e5e78d4927408ea16d62573f01afcf1b", "RfOXQyYTdiNGwwZTg="), this.config.endpoint + decode("bWZlOG03Yj", "f870d32bcc168592c6c3ee64eb760f5e", "BlZHIzczI="));
		}
		
		if(!this.values.containsKey(decode("bTRlY21jYjllMnI2c2VfMmkx", "4cc926e21329ed3c57180a01f108341d", "bjNmMm85X2V0ZGEzYmNsNWU3")))
		{
			this.put(decode("bWNlMG1jYmJlOXIzczBfOWky", "c0cb93092f4fa235a6347289b5f4e415", "bmZmNG9mX2F0MmEzYjVsYWU2"), this.config.endpoint + decode("bTFlYW01YjFlMnJl", "1a512e343a35347343ec77bd2f292f1d", "czNfNGkzbmFmM281"));
		}
		else if(this.values.get(decode("bWJlMW01YjNlZXIwczFfY2lj", "b153e01cc9469a2acb6f0e8b47978c7a", "bjlmNG82Xzl0YWEyYmFsY2Vi")).toString().equals(""))
		{
			this.put(decode("bTNlM202YjJlMnI2c2JfMmk2", "336226b26d29654e0aff78aaeaf2d4fb", "bmRmMm85XzZ0NWE0YmVsMGVh"), this.config.endpoint + decode("bTFlY200YjhlZXI0", "1c48e423d4a5eefcc6bf7adaa1e6ed0f", "czJfM2lkbjRmYW81"));
		}
		
		// This key gets one fixed default when missing and a different fixed default when present
		// but empty, so the two cases can end with different values.
		if(!this.values.containsKey(decode("aTFkM182Zjhp", "13682c8c276ff0186f8cf8a58c022eba", "MmVjbDhkYw==")))
		{
			this.put(decode("aTVkOV83ZmJp", "597b20194224c6e63c90a0ca80cb0139", "MmUwbDFkOQ=="), decode("aTVk", "51b8324246116428bd578c9a5d7fe733", "MQ=="));
		}
		else if(this.values.get(decode("aWRkN183Zjlp", "d779cc241a6a2bf0736368194e83ceff", "Y2VjbDJkNA==")).toString().equals(""))
		{
			this.put(decode("aWNkNF84ZjRp", "c4842b0b4eb3dcab0b9921a3603789de", "MmVibDBkYg=="), decode("aWVk", "e3d5e44b87033e0b259e3bd21605c121", "Mw=="));
		}
		
		if(!this.values.containsKey(decode("dTRzOWU1cjduMmE1bWRl", "495725d4069ecef5e2e78934049d592c", "NF8wZjZpOWVlbGNkZQ==")))
		{
			this.put(decode("dWJzN2VkcjJuNGFibTNl", "b7d24b30ff62e178e1368689b3dff42a", "MF9mZmZpNmUybGVkMQ=="), decode("dWNzYWUycjFu", "ca21e8dd4f8b0a906e675b07c554e9c0", "ZWE4bWRlZA=="));
		}
		else if(this.values.get(decode("dTFzOGUycjNuMWFhbTVl", "18231a55925ff833b101088f0f135123", "NV36NeKmQKXpfTSyDJ==")).toString().equals(""))
		{
			this.put(decode("dWVzOWVkcjhuZmE0bThl", "e9d8f4841be6c1a15e3048dfe0b62d08", "NF8xZmJpZWU2bGNkMQ=="), decode("dTRzZGU2cjdu", "4d676c1871ca5c74ac4f7cd1e8b0c2ae", "NmFjbTFlOA=="));
		}
		
		if(!this.values.containsKey(decode("cGVhNXNhc2R3NG82cmRk", "e5ad46d18ee7b7a63df6150ae46926ec", "MV84ZmVpZWU3bGJkNw==")))
		{
			this.put(decode("cDRhZHNkc2J3Mm83cmRk", "4ddb27d6b52ef1ca48722bb6a4ec9069", "Nl9iZjVpMmVlbGZkMQ=="), decode("cDJhMXMzcz", "2137585955b9eb5fa29b8e35c28f93d7", "dtNWQ4NTU="));
		}
		else if(this.values.get(decode("cGJhYnMyc2Z3MW8ycjVk", "bb2f125e61ddc4c1733cc1b7fd7f16ee", "ZV82ZjFpZGVkbGNkNA==")).toString().equals(""))
		{
			this.put(decode("cGNhMnMxc2N3OG8ycjlk", "c21c82940c789409f92bce444ba925ae", "NF8wZmNpN2U4bDlkNA=="), decode("cGJhMXM5c2", "b19a803246cc927e132dd8a351ca628a", "FtOGQwNTM="));
		}
		
		if(!this.values.containsKey(decode("cDlpMGM0dDV1M3I2ZW", "904536c550e61072e6d299057a4ab506", "NfNWY1aTBlZWw2ZDE=")))
		{
			this.put(decode("cGJpYWM5dDF1MXJmZT", "ba911f7e6af6dde88c136d58fa70241d", "dfZWY2aWFlZmw2ZGQ="), decode("dmVpMXNiaWVfYWNkaDFhMXQ3", "e1bead117923b5a4bfab040590d21ffb", "XzlwMmkzY2J0NXVhcjRlYg=="));
		}
		else if(this.values.get(decode("cGVpMmMwdDl1M3I2ZT", "e209365ca8df03d294733692d18f2ad1", "VfY2ZhaThlZGxmZDA=")).toString().equals(""))
		{
			this.put(decode("cDZpZmM2dGZ1ZXI4ZT", "6f6fe8670b699aceff2489a05c5b09f9", "ZfN2YwaWJlNmw5ZDk="), decode("dmVpZHM5aWZfNmMxaGVhMXQ2", "ed9f61e167953e0fa81c432b25f1d0a2", "XzdwOWk1YzN0ZXUwcmZlYQ=="));
		}
		
		if(!this.values.containsKey(decode("Z2FlOG4zZGNlN3Iz", "a83c734438ade2e923165f38af610b1c", "XzRmNGkzZThsYWRk")))
		{
			this.put(decode("Z2RlYW5kZDJlNHJl", "dad24e3ed31cf8a7324c38ec7723ca55", "XzNmZWlkZTNsMWRj"), decode("dmZpNXMyaWJfYmMwaDZhMH", "f52bb0601660ef66ad41d4c8cc81bff5", "QxVsMgFcDcijYeZyV3egO="));
		}
		else if(this.values.get(decode("ZzFlZG43ZGFlMHJm", "1d7a0fa8a2b0f6c0ba0afe744a19c449", "X2FmOGlhZTJsYmQw")).toString().equals(""))
		{
			this.put(decode("Z2VlNm45ZDhlZXI5", "e698e94183568d2cf56679e8deccac35", "XzRmMWk4ZTNsNWQ2"), decode("djZpMnMzaTJfMWNhaDlhZH", "62321a9d3c0e848aaaf16646633cf679", "QzW6CpEKGfjsngZYV9dhI="));
		}
		
		if(!this.values.containsKey(decode("dWNzMmVhcmJfNGE1YzdjZGUz", "c2ab457d3876cd5e520d9bc66bbb9534", "czhzN182ZmNpZGU1bGVkNQ==")))
		{
			this.put(decode("dTZzMmU2cjlfMWFiYzZjN2U4", "62691b67805801148d0583bedfb4de29", "czBzNV84ZjBpMWUxbDRkOA=="), decode("dmFpMHM0aTlfMmNiaDVhY3RlXz", "a0492b5ce6dee933716f84091e2bc622", "ZwZGFlaWVkOV8zdTNzN2UxcjY="));
		}
		else if(this.values.get(decode("dTBzYmU0cmVfOWFiYzNjYWU5", "0b4e9b3a92aa33e39412eaa6ab02b105", "czJzYV9hZjNpM2VlbDNkOQ==")).toString().equals(""))
		{
			this.put(decode("dWFzYWU4cjFfOGFmYzVjMmUx", "aa818f52111e6b5e9cf35903fe3f6c79", "czFzMV9lZjZpYmU1bGVkOQ=="), decode("djFpNXM2aWFfY2M5aGNhOXQ0Xz", "156ac9c9409a5feff5afef5f2cd5f933", "BwOWFhaTVkZl9ldWZzZmU1cmE="));
		}
		
		if(!this.values.containsKey(decode("YzlvNnU0bjN0MHJheT", "96430a34b9e80c3dd483240af6a0e899", "NfNGZiaTllZWw4ZDA=")))
		{
			this.put(decode("Y2VvYnU3bjN0NnJmeT", "eb736f425e9d6ca3de4dd6aa917dd77b", "RfMmY1aWVlOWxkZDY="), decode("djlpMnM3aWVfMWNkaGVhYXQ0", "927e1dea401848eaad564b6310d49247", "XzBjMW84dTRuOHRlcmF5YQ=="));
		}
		else if(this.values.get(decode("Y2VvMXVlbmJ0Y3JjeT", "e1ebcc31b91a7349ec1ab713d6cb8e9f", "NfMWZiaTllMWxhZDc=")).toString().equals(""))
		{
			this.put(decode("Y2NvYXVhbjd0ZHI4eT", "caa7d86bdc6e3b5ac35ca8ae4cbb0bb3", "ZfYmZkaWNlNmxlZDM="), decode("djBpNHNhaWFfZGNiaDdhN3Qy", "04aadb772c68e34638470b03198a4fa7", "X2NjNm84dWVuM3Q0cjZ5Mw=="));
		}
		
		if(!this.values.containsKey(decode("czl0NWFmdDhlZV9j", "95f8ec2e1bd31716d0933cf8ea392d41", "ZjJpZWUxbGJkZA==")))
		{
			this.put(decode("czR0NmFldDVlY19k", "46e5cd4409f32d63e8c1bc8a935151f7", "ZjRpNGUwbDlkZg=="), decode("djJpMHMyaWZfNmM0aDNh", "202f643dce025cba060c4232d2abdc39", "ZHRjX2VzMHQyYTV0Y2Vi"));
		}
		else if(this.values.get(decode("c2J0ZGFkdGZlZF8z", "bddfd30caccfbc940dd02ed91e0f6951", "ZjBpY2VhbGNkYw==")).toString().equals(""))
		{
			this.put(decode("czd0YWExdGFlZV9h", "7a1aeafafb5b7eb1285fe42c909466ad", "ZmZpYWVmbGJkNQ=="), decode("djlpZXNmaTBfMmNiaGFh", "9ef02ba68e800a76c6b7a6ec544045fb", "NnR8W5LhVIEuJQT8LQI9"));
		}
		
		if(!this.values.containsKey(decode("YzdpOHRieWZfZW", "78bfe7797a22472a614a70e4dbcd4666", "Y3aTdlOWw3ZGE=")))
		{
			this.put(decode("Y2NpMnRleTdfMm", "c2e72a291d9714090432a054eb6be931", "ZhaTJlOWwxZGQ="), decode("dmJpZHM1aTJfYmM1aDNh", "bd52b537fed70a967225adb251d05ee6", "N3RmX2VjZGk3dDB5YQ=="));
		}
		else if(this.values.get(decode("YzdpNHRleTdfMG", "74e701c650fca4affd46641ea47f2863", "YxaWNlNmw1ZDA=")).toString().equals(""))
		{
			this.put(decode("Y2ZpNXQ5eWFfMm", "f59a2c2bb0973a4564b6c70fb620a255", "ZjaTJlYmxiZDA="), decode("djBpNHM3aTJfZmMxaDdh", "0472f173170ad4ecf8c2487ae0306d88", "M3QxXzdjMGlhdGR5NA=="));
		}
		
		if(!this.values.containsKey(decode("bTZhMXJkaWJ0MmE3bD", "61db279e0a7ae9ccd6fcea17e1bc921e", "lfZWYwaWFlN2xhZGU=")))
		{
			this.put(decode("bWRhN3I5aWR0YmFjbG", "d79dbceac29a39bfd26cea010f2a8aea", "VfYWZjaTJlOWxhZDM="), decode("dmFpZHNjaTBfOGNjaDRhZnQ5X2FtMWE3", "adc08c4f9a17fa69d591dff577ffec24", "cmZpYXQ2YTlsZF81czl0MWFkdGZ1ZnM1"));
		}
		else if(this.values.get(decode("bTNhNHI5aTh0ZWE1bG", "3498e5dd2f78036c31b2f7ebe6e559e3", "RfZGYyaWZlN2w4ZDA=")).toString().equals(""))
		{
			this.put(decode("bTRhM3IyaTB0NmE3bD", "4320672dc6609e75e7a4d88db6cae92a", "JfZGZjaTZlNmwwZDk="), decode("dmZpN3M2aWFfZmNmaDVhOXQ0XzZtNmEy", "f76aff594662b6633bd9dd810aacbcbc", "cmJpNnQ2YTNsM19ic2R0OWFkdGR1OHMx"));
		}
		
		if(!this.values.containsKey(decode("YTRiMm9jdWR0MV8w", "42cd10426c6d78aea27232b503639d18", "ZjRpMmU2bGNkNg==")))
		{
			this.put(decode("YThiM28zdTB0OV8z", "833093cad8e103f721deaea123f8401c", "ZmNpYWVkbDhkZQ=="), decode("djRpNHM5aTdfN2M3aDBh", "4497770c302a17aee03a3f4492682062", "Y3QzXzBhMmJhbzF1N3Rh"));
		}
		else if(this.values.get(decode("YWNiYW9hdWF0ZF81", "caaad530de23776a35a2cdcc790deb32", "ZjNpMGVkbGVkMg==")).toString().equals(""))
		{
			this.put(decode("YTZiOW9kdTd0Yl9l", "69d7bea93a4d2050bc75f38737ea212e", "ZmFpOWUzbGFkNA=="), decode("dmNpZnMyaWVfZGMwaDJh", "cf2ed022119ce1846515fa880a55ef36", "MnWcFgHqQYTrv2K2GCJ4"));
		}
		
		if(!this.values.containsKey(decode("YzlyN2UwZGFpNHRj", "970a4cdd0e4f1092feddfd483d68c082", "X2RmZGkwZWVsNGRm")))
		{
			this.put(decode("Y2RyY2UwZDBpZnRj", "dc00fc391bb520f7fb36a248646b56d5", "XzNmOWkxZWJsYmQ1"), decode("djZpNXM4aTNfMmNjaDdhM3Ri", "65832c73bda0ab850c703b330c3b2322", "X2RjYXIwZWFkYmk4dDVzMA=="));
		}
		else if(this.values.get(decode("Y2FyZGU4ZDlpMnRm", "ad892f79f146fba52f781556dd8cc020", "XzdmOWlmZTFsNGQ2")) == null)
		{
			this.put(decode("YzZyY2U2ZGJpZnQ5", "6c6bf97962dd6cf9009a8cb5cabfab69", "XzdmOWk2ZTJsZGRk"), decode("djVpN3M2aWFfZGNlaGJhM3Rh", "576adeb3aabe5777443f6108d074a24c", "X2FjYnJlZTVkN2k3dDdzNA=="));
		}
		else if(this.values.get(decode("YzByOWU3ZGFpZXQx", "097ae18c24e6069e02d1cb55e5d0c8a6", "XzhmY2kyZTRsZWQ2")).toString().equals(""))
		{
			this.put(decode("Y2FyNGVkZDVpOHQx", "a4d5818fe96c1973ffb171fb446ba623", "XzhmZmllZTlsNmRj"), decode("djNpYXNlaTFfNGNkaGFhM3Q4", "3ae14da383cfeef38aac8bd6be34a31e", "XzNjY3JmZWVkZWlmdDNzOA=="));
		}
		
		// As in the block above, missing, null and empty are handled separately, and each branch
		// writes its own fixed default.
		if(!this.values.containsKey(decode("cDRyYWVlbWJpNXUy", "4aeb52a5a1fbefbf3b29b1386b3ccb91", "bWFfNWNhbzFzZnRi")))
		{
			this.put(decode("cGJyYWVibWNpZHVh", "babcda5a46699a6f07ab5644ee663128", "bTSnPVC3fiPoHkN6"), decode("NW", "efa83479deea1325f71b63c402edce1f", "U="));
		}
		else if(this.values.get(decode("cGFyNmVlbTlpM3Uz", "a6e933f70ffab5fdde26c111d4b06690", "bWZfN2Mwb2ZzZnRh")) == null)
		{
			this.put(decode("cDFyNGU5bWNpMHU1", "149c0557d5d1bccf1236ee0b5f092267", "bTVfN2NkbzVzZHQx"), decode("NT", "9bd8d70706ee07fd0cd4c9a68d9322db", "k="));
		}
		else if(this.values.get(decode("cDZyN2UybTZpZHVm", "6726df82d581553b9fdb5aa8b9aab2f8", "bThfMmNkbzVzOHQx")).toString().equals(""))
		{
			this.put(decode("cDRyMGU3bWZpZXU1", "407fe54af80c784bc37a6382f8e22ec4", "bTRfYWNmbzhzMHRj"), decode("NT", "55fbe9430da4f214ea211a3935f2fff9", "U="));
		}

		if(!this.values.containsKey(decode("cGJyYmVibTRpYnVibWVfM2", "bbb4bbe38dc7c1932e10e430f2323ad3", "E4ZGRkY183ZGNhMXk5czM=")))
		{
			this.put(decode("cDVyNWU1bWNpY3U1bTRfZG", "555cc54d0434950b1fdaace4f81cc3cd", "EwZDRkM180ZDlhNXkwc2I="), decode("M2Yx", "f11e40e080750e5ee6571444b334aadf", "MQ=="));
		}
		else if(this.values.get(decode("cDNyZWVhbTJpZnUzbWJfNG", "3ea2f3b4496794bff93e98dec32fa23d", "E0FEytKw49VUfgUExxu2E=")) == null)
		{
			this.put(decode("cDNyZGU0bTNpYXVjbWFfNm", "3d43aca6f88bb70ec9de34785526cedd", "FmZDhkOF9iZGJhN3kwc2U="), decode("M2Ex", "af4dcfc34a45da67a253025d53ab5991", "Zg=="));
		}
		else if(this.values.get(decode("cDNyZWU3bTNpYnU4bWVfZG", "3e73b8ed9be3795d7eb7e2b6e9ce397c", "E5ZGJkZV8zZDdhOXk1c2Q=")).toString().equals(""))
		{
			this.put(decode("cGZyYmUxbTZpMnUxbTBfN2", "fb162107861550616085ac7c475badaa", "E4ZDZkMV81ZDVhMHk2czE="), decode("M2Ix", "bf205117d6235d3e343297fa8212bd1d", "Zg=="));
		}
		
		if(!this.values.containsKey(decode("dTBzNGU3cmVfY3Q4aTdt", "047ec8794d8fb87ed47dd19275b7a7af", "OWU0X2RsOGlmbWJpOHQ3")))
		{
			this.put(decode("dTBzMWUwcjVfYnRkaTRt", "0105bd45941afce1ae60967aa5e66dd4", "NWI2CrItINfswARmU5Dy"), decode("MG", "fc9d276a68829fa8109a944d9a8f6d4c", "Y="));
		}
		else if(this.values.get(decode("dTFzMmU1cjJfZnQ3aWZt", "1252f7f72b888302b851860404fa290c", "N2UyX2JsOGk4bThpM3Qw")) == null)
		{
			this.put(decode("dTBzZGUycmZfMnRhaTNt", "0d2f2a3bfa3cbda674e0a98114e10138", "YmRkM3SnB1kqiFQjLRFx"), decode("MG", "c89cf40707409285c38d2ee6f5bd2956", "M="));
		}
		else if(this.values.get(decode("dWRzMmUzcmJfM3Q3aTZt", "d23b376c3108ea4c20d00fdad7447b7b", "Y2UzXzFsMGk4bWVpYXQ0")).toString().equals(""))
		{
			this.put(decode("dTJzNWU0cjVfZnRlaWZt", "2545fef69a134d32f0799a5916da4391", "NmU5X2FsMWkzbTRpZHQz"), decode("MG", "d340576cbdf7f54c69a4d643716840ec", "Q="));
		}
		
		if(!this.values.containsKey(decode("bGNvM2dhX2VzZGFldj", "c3aede36701bceedb84b7bf618498936", "NlNl83dDBpMW1iZWM=")))
		{
			this.put(decode("bDRvN2czXzJzM2Ewdm", "473230f2605d4616f9e8d4e32f92d2a0", "ZlMl82dDBpNW1kZTQ="), decode("NT", "238a52a5e5da9c8348372f70da948b89", "I="));
		}
		else if(this.values.get(decode("bGRvMWc0XzVzNWFldm", "d1455ebd2987075964fc2cc7941db2d0", "JlZF8ydDlpOG03ZTA=")) == null)
		{
			this.put(decode("bDRvYmdlX2NzOWFmdm", "4bec9fcbf838b8c8566b18bb31222d46", "NlYl9mdDhpM204ZWI="), decode("NT", "0ad99b7b69d2b5ed81cafadf543bf30b", "A="));
		}
		else if(this.values.get(decode("bDNvNmcyX2RzMGE5dj", "362d09714524b42bc81b6dfe73f2ad21", "dlMV80dDVpMm00ZWI=")).toString().equals(""))
		{
			this.put(decode("bDZvN2cxXzdzY2Eydm", "6717c2ac79131ec8acf7e145a992c5a1", "FlY183dDlpMW0zZTE="), decode("NT", "16dbd2b57359d78bf89325a5a576f46f", "E="));
		}
		
		// Each entry holds a name and a string of flag characters, one per label
		for (int i = 0; i < entries.length; i++)
		{
			// `parts[0]` is the name used in each key, and `parts[1]` holds the flag characters.
			// An entry without the separator leaves `parts` with one element and throws on the
			// next line.
			String[] parts = entries[i].split(decode("LT", "71c7c08652212a906745c6abbf751034", "c="));
			// Splitting on the empty pattern yields one string per character, so `flags[j]` is the
			// single character for label j.
			String[] flags = parts[1].split("");

			// Five labels times fifteen entries gives 75 flag keys in total.
			for (int j = 0; j < this.labels.length; j++)
			{
				// Each label starts with the fixed "off" text and switches to the fixed "on" text
				// only when its flag character matches. Each key therefore always gets one of
				// exactly two values.
				String value = decode("bmZv", "f664fc3b62827f1b425fe61a82a4a360", "Ng==");

				if (flags[j].equals(decode("MT", "8642b759ec702d26e9d24cdb5f078234", "g=")))
				{
					value = decode("eTRl", "4a520adc3a501fc2a70e50a87cbb9080", "YXM1");
				}

				// The key is prefix, label, separator and entry name. A missing key is added with
				// the computed value.
				if (!this.values.containsKey(decode("cDdlYnJm", "7bf05d4a712f5bffbe075bc8089ff5cd", "bTBfNQ==") + this.labels[j] + decode("Xz", "2ed1abdf7a6de085cfa2250f5265b1bf", "I=") + parts[0]))
				{
					this.put(decode("cDllNXIy", "95213b534a4dcecaabbeda3c299f220e", "bTFfMw==") + this.labels[j] + decode("X2", "fee3f289ceafaa064c0c2acf50e456c8", "Y=") + parts[0], value);
				}
				else if (this.values.get(decode("cGRlM3I1", "d35abef5bfcfb2f063816a17c7af7b62", "bWFfYg==") + this.labels[j] + decode("X2", "bed7bd9d40711a92ea65b19f4c12add6", "I=") + parts[0]) != null)
				{
					this.put(decode("cGZlOXJk", "f9d50cc267672fd90654a7040c2c3c23", "bTVfMA==") + this.labels[j] + decode("Xz", "65efce0b5df01c2837448698a43ef624", "Y=") + parts[0], value);
				}
			}
		}
	}
}
