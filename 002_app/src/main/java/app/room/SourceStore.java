/*
 * Keeps an in-memory cache of ChatRoom objects backed by database queries, each built from decoded
 * text around the configured base path. The constructor fills the cache through getEntries and
 * then runs deactivateAll. findEntry serves rooms from the cache and loads missing ones by name,
 * and refresh reuses it to rewrite room fields from the current rows. asMap and remove work only
 * on rooms already cached, though remove also updates the database.
 */
package app.room;

import com.norvodex.videochat.AppContext;
import com.norvodex.videochat.StringDecoder;

import config.ConfigException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

/**
 * Provides data abstraction for data source
 * 
 * 
 */
public class SourceStore {

	// db rep
	private Vector entries;

	// true once getEntries has read all entries from the data source
	private boolean loaded;
	
	/**
	 * getEntries must run first because findEntry, asMap and remove all read entries without a
	 * null check. deactivateAll only updates the database, so cached ChatRoom objects keep
	 * whatever values were loaded.
	 */
	public SourceStore() {
		super();
		getEntries();
		deactivateAll();
	}
	
	/**
	 * Each row goes through findEntry, which returns the cached room or loads and caches it. The
	 * row's values then overwrite that room's topic, member limit, description, lock flag and
	 * groups.
	 */
	public void refresh() {
		PreparedStatement q = null;
		ResultSet rs = null;
		try {
			q = AppContext.getDbSettings().getConnection().prepareStatement(StringDecoder.decode("", "", "") + AppContext.getConfigInfo().getBasePath() + StringDecoder.decode("", "", "")); //$NON-NLS-1$
			rs = q.executeQuery();

			while (rs.next()) {
				try {
					// A ConfigException here skips only this row. Any other exception ends the
					// whole loop and is ignored, so rooms updated before it keep their new values.
					ChatRoom r = findEntry(rs.getString(StringDecoder.decode("", "", ""))); //$NON-NLS-1$ //$NON-NLS-2$
					r.setTopic(rs.getString(StringDecoder.decode("", "", ""))); //$NON-NLS-1$ //$NON-NLS-2$
					r.setMaxMembers(rs.getInt(StringDecoder.decode("", "", ""))); //$NON-NLS-1$ //$NON-NLS-2$
					r.setDescription(rs.getString(StringDecoder.decode("", "", ""))); //$NON-NLS-1$ //$NON-NLS-2$
					r.setLocked(rs.getBoolean(StringDecoder.decode("", "", ""))); //$NON-NLS-1$ //$NON-NLS-2$
					r.loadGroups(rs.getString(StringDecoder.decode("", "", ""))); //$NON-NLS-1$ //$NON-NLS-2$
				} catch (ConfigException e) {
				}
			}
			
		} catch (Exception e) {
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
				}
			}
			if (q != null) {
				try {
					q.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	public Vector getEntries() {
		// entries load on the first successful call; if that query fails, later calls try again
		if (!this.loaded) {
			if (this.entries == null) {
				this.entries = new Vector();
			}
			
			PreparedStatement q = null;
			ResultSet rs = null;
			try {
				q = AppContext.getDbSettings().getConnection().prepareStatement(StringDecoder.decode("", "", "") + AppContext.getConfigInfo().getBasePath() + StringDecoder.decode("", "", "")); //$NON-NLS-1$
				rs = q.executeQuery();

				while (rs.next()) {
					ChatRoom room = new ChatRoom(
							rs.getString(StringDecoder.decode("", "", "")), //$NON-NLS-1$ //$NON-NLS-2$
							rs.getInt(StringDecoder.decode("", "", "")), //$NON-NLS-1$ //$NON-NLS-2$
							rs.getString(StringDecoder.decode("", "", "")), //$NON-NLS-1$ //$NON-NLS-2$
							rs.getInt(StringDecoder.decode("", "", "")), //$NON-NLS-1$ //$NON-NLS-2$
							rs.getString(StringDecoder.decode("", "", "")), //$NON-NLS-1$ //$NON-NLS-2$
							rs.getBoolean(StringDecoder.decode("", "", "")), //$NON-NLS-1$ //$NON-NLS-2$
							rs.getBoolean(StringDecoder.decode("", "", "")), //$NON-NLS-1$ //$NON-NLS-2$
							rs.getString(StringDecoder.decode("", "", ""))); //$NON-NLS-1$ //$NON-NLS-2$
					// a room already cached by an earlier partial load or by findEntry is kept
					boolean cached = false;
					// This scans the whole cache for every row, matching names with equals. If
					// several rows share a name, the first room cached under that name is the one
					// kept.
					for (int i = 0; i < this.entries.size(); i++) {
						if (((ChatRoom) this.entries.get(i)).getName().equals(room.getName())) {
							cached = true;
						}
					}
					if (!cached) {
						this.entries.add(room);
					}
				}
				// The flag is set only after every row has been read. An exception part way
				// through leaves the rooms read so far cached with loaded still false, so the next
				// call queries again and the name check above skips them.
				this.loaded = true;
				
			} catch (Exception e) {
			} finally {
				if (rs != null) {
					try {
						rs.close();
					} catch (SQLException e) {
					}
				}
				if (q != null) {
					try {
						q.close();
					} catch (SQLException e) {
					}
				}
			}
		}
		// This returns the cache Vector itself, so changes a caller makes to it change what
		// findEntry, asMap and remove see.
		return this.entries;
	}
	
	/**
	 * On a cache miss, the name is bound as the query's first parameter and only the first
	 * returned row is used and cached. Query errors are ignored, so both "no row" and "query
	 * failed" end in the ConfigException below.
	 */
	public ChatRoom findEntry(String name) throws ConfigException {
		ChatRoom result = null;
		for (int i=0; i<this.entries.size(); i++) {
			if (((ChatRoom) this.entries.get(i)).getName().equals(name)) {
				return (ChatRoom) this.entries.get(i);
			}
		}
		
		PreparedStatement q = null;
		ResultSet rs = null;
		try {
			q = AppContext.getDbSettings().getConnection().prepareStatement(StringDecoder.decode("", "", "") + AppContext.getConfigInfo().getBasePath() + StringDecoder.decode("", "", "")); //$NON-NLS-1$
			q.setString(1, name);
			rs = q.executeQuery();

			if (rs.next()) {
				result = new ChatRoom(
						rs.getString(StringDecoder.decode("", "", "")), //$NON-NLS-1$ //$NON-NLS-2$
						rs.getInt(StringDecoder.decode("", "", "")), //$NON-NLS-1$ //$NON-NLS-2$
						rs.getString(StringDecoder.decode("", "", "")), //$NON-NLS-1$ //$NON-NLS-2$
						rs.getInt(StringDecoder.decode("", "", "")), //$NON-NLS-1$ //$NON-NLS-2$
						rs.getString(StringDecoder.decode("", "", "")), //$NON-NLS-1$ //$NON-NLS-2$
						rs.getBoolean(StringDecoder.decode("", "", "")), //$NON-NLS-1$ //$NON-NLS-2$
						rs.getBoolean(StringDecoder.decode("", "", "")), //$NON-NLS-1$ //$NON-NLS-2$
						rs.getString(StringDecoder.decode("", "", ""))); //$NON-NLS-1$ //$NON-NLS-2$
				
				this.entries.add(result);
			}
			
		} catch (Exception e) {
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
				}
			}
			if (q != null) {
				try {
					q.close();
				} catch (SQLException e) {
				}
			}
		}
		if (result!=null) {
			return result;
		}
		
		throw new ConfigException(StringDecoder.decode("", "", "")); //$NON-NLS-1$
	}
	
	/**
	 * Maps each room name to its countOffline value as a String. If two cached rooms share a name,
	 * the later one in the Vector wins.
	 */
	public HashMap asMap() {
		HashMap result = new HashMap();
		for (int i=0; i<this.entries.size(); i++) {
			result.put(((ChatRoom) this.entries.get(i)).getName(), String.valueOf(((ChatRoom) this.entries.get(i)).countOffline()));
		}
		return result;
	}

	/**
	 * The room is dropped from the cache before the database update runs. If the update fails, the
	 * ConfigException is thrown with the room already gone from memory.
	 */
	protected void remove(String name) throws ConfigException {
		for (int i=0; i<this.entries.size(); i++) {
			if (((ChatRoom) this.entries.get(i)).getName().equals(name)) {
				this.entries.remove(i);
			}
		}
		
		PreparedStatement q = null;
		try {
			q = AppContext.getDbSettings().getConnection().prepareStatement(StringDecoder.decode("", "", "") + AppContext.getConfigInfo().getBasePath() + StringDecoder.decode("", "", "")); //$NON-NLS-1$
			q.setString(1, name);
			q.setBoolean(2, false);
			q.executeUpdate();
		} catch (Exception e) {
			throw new ConfigException(StringDecoder.decode("", "", "")); //$NON-NLS-1$
		} finally {
			if (q != null) {
				try {
					q.close();
				} catch (SQLException e) {
				}
			}
		}
		
	}

	/**
	 * Runs a single update with false bound as its only parameter. Errors are ignored and the
	 * cache is not touched.
	 */
	public void deactivateAll() {
		PreparedStatement q = null;
		try {
			q = AppContext.getDbSettings().getConnection().prepareStatement(StringDecoder.decode("", "", "") + AppContext.getConfigInfo().getBasePath() + StringDecoder.decode("", "", "")); //$NON-NLS-1$
			q.setBoolean(1, false);
			q.executeUpdate();
		} catch (Exception e) {
		} finally {
			if (q != null) {
				try {
					q.close();
				} catch (SQLException e) {
				}
			}
		}
	}
}
