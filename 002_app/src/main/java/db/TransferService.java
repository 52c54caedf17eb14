/*
 * Moves an amount of rating from one chat user to another and logs the move as two rows, one for
 * each side. transfer validates its arguments, reloads the sender to check the balance, then turns
 * off auto-commit and inserts both rows on one connection. It saves the adjusted ratings on both
 * sessions before committing. Any exception inside the try, including a failed balance check, is
 * replaced by a single ConfigException. Statements are closed and auto-commit is restored on every
 * path.
 */
package db;

import app.chat.ChatUser;
import app.chat.LocalSession;
import app.device.DateUtils;

import errors.ConfigException;

import com.norvodex.videochat.AppContext;
import com.norvodex.videochat.StringDecoder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class TransferService {
    /**
     * Text written as parameter 5, the note, of the row logged for the sender; RECEIVER_NOTE plays
     * the same role in the receiver's row.
     */
    public static final String SENDER_NOTE = StringDecoder.decode("czBlZW", "0ec5ef4945a46b35c35f2cd8485ddef3", "5jZDU=");
    public static final String RECEIVER_NOTE = StringDecoder.decode("cjFlMmM0ZW", "124a5e01616d83b516ccf24e74e8e0fc", "FpNXZlZTA=");

    /**
     * Moves n from sender to receiver and writes one log row for each side. n must be positive,
     * neither user may be a guest, and the two usernames must differ.
     */
    public void transfer(ChatUser sender, ChatUser receiver, int n) throws ConfigException {
        if (n <= 0) {
            throw new ConfigException(StringDecoder.decode("aWNuN3ZmYTFsOGlhZDJf", "c7f18a261bea85d6f5af49b15d6f19f1", "NmExbWJvZXVhbjh0NQ=="));
        }
        if (sender.isGuest() || receiver.isGuest()) {
            throw new ConfigException(StringDecoder.decode("YzFhMG5kdDdfZXMwZTZuNmQ4X2RjNX", "10d7e0668d5e9eb6826b1d2138ab19e1", "JlZTlkZWlidDZfOGcydTZlYnMxdGQ="));
        }
        // Usernames are compared rather than object references, so two separate objects for the
        // same user are refused too.
        if (sender.getUsername().equals(receiver.getUsername())) {
            throw new ConfigException(StringDecoder.decode("Y2JhMW4xdDRfZnM5ZWNuMWRkXzJjYXI2ZW", "b114f9c1d2a6b8962f0487e4e93800f1", "JkOGk5dDZfMnlmbzB1NHI4czdlZWw0ZmU="));
        }
        final Connection con = AppContext.getDbSettings().getConnection();
        PreparedStatement ps = null;
        PreparedStatement ps2 = null;
        try {
            ((LocalSession) sender).reload();
            // The sender is reloaded just before this check, so the balance comes from storage. A
            // rating equal to n passes and ends at zero.
            if (sender.getRating() < n) {
                throw new ConfigException(StringDecoder.decode("bjRvN3RiX2NlYW41bzl1OWc4", "47bca5998a56e8f9d3202a54b67808ef", "aGFfNWM2cmVlOGRmaTl0ZA=="));
            }
            // Auto-commit is switched off only after the balance check, so both inserts and the
            // commit below form one unit that the catch block can roll back.
            con.setAutoCommit(false);
            final StringBuilder sb = new StringBuilder();
            // The statement text joins decoded fragments around the configured table prefix, so
            // the target table depends on the configuration.
            sb.append(StringDecoder.decode("IDZpNm5lczZlYXJhdG", "66e6aae236fd06b3062f239857a2f10e", "UgMmkzbjZ0Zm9kIDA=")).append(AppContext.getConfigInfo().getTablePrefix());
            sb.append(StringDecoder.decode("dDVyNmE1bjJzZmFiYzl0NGljb2RuZHM2IDYoMiA1dTFzMmU0cmJpNmQ1LGMgMmY2cmZvZW1jXzF1ZGk5ZDEsZiA1dDZvNV8ydWZpYmQ5IDQsYyBkcmRlNmY2ZTJyNV8xdTJpNGRiLDYgNXNjdTJiNmpmZWVjY3Qx", "5652fb94cdd6625124b65c26fec1d91f", "IGQsOSAxV8BcJTT1FWX8JuAtoOYnDQk0ROHvQZufXQDsDqZzAVTrKVwrcTAkGls8NRVcU7SblRKvMkDjWQYoWSMhdBhaGFWfxaA2JdV1rSUoLqmfEJuvCWOmfJJeSHS7fpW1Wm83mVQ8Uv16J4VsRpY7VYOqDjF1"));
            sb.append(StringDecoder.decode("IGJ2MmEwbDd1MGVmczggMCg1IGU/ZixiIDI/Niw1IGI/Yiw4IGI/Zi", "b2070f805efb265bb8bfadd7fc067183", "xhZCA/YJq9WHJ/PrudACD/VzbjATe/UeiyONF/ERg9AJY/TwY3JKM="));
            ps = con.prepareStatement(sb.toString());
            ps.setString(1, sender.getUsername());
            ps.setString(2, sender.getUsername());
            ps.setString(3, receiver.getUsername());
            // The type codes passed to setNull are java.sql.Types values: 4 is INTEGER, and 12,
            // used for parameter 10, is VARCHAR.
            ps.setNull(4, 4);
            ps.setString(5, SENDER_NOTE);
            ps.setNull(6, 4);
            ps.setInt(7, n);
            ps.setFloat(8, 0.0f);
            ps.setLong(9, DateUtils.unixTimestamp());
            ps.setNull(10, 12);
            ps.executeUpdate();
            final StringBuilder sb2 = new StringBuilder();
            sb2.append(StringDecoder.decode("IDhpNG41c2JlN3IwdD", "845b704070d99fda31ad139fb019ed7c", "QgMGk3bjB0ZG85IDk=")).append(AppContext.getConfigInfo().getTablePrefix());
            sb2.append(StringDecoder.decode("dGRyMGE4bjlzZmFjYzV0OWk2bzZuZXMxIDAoYiAxdTlzOWVkcmFpYmRhLDIgZmY5cmNvM21lX2V1N2kyZDIsNyBkdDBvOF85dWZpY2Q1LDkgNnI2ZWVmMWUwcmJfMXU5aTlkZCxhIGJzYXUyYmZqOWVjYzN0ZSBl", "d089fc5966e10b199daba2f9c3ee7227", "LDcgMmciPXm9JHBbueklKHwhR7WwTAL8YDRpRjHaTiOfOCVkIHCfBMV5t3BsWZOimLHhIplhWwufVlwfCHN7OZk5uFYoPeF1jKBaHA15mLkjVfHdaDNcXQc9iFYnDI5pdOQmCiJmaJouDH2qfSOpKpZtJBPlTl="));
            sb2.append(StringDecoder.decode("IDV2N2E5bDB1YmUzc2EgOCg0IDU/ZixmIDY/OSwyIGE/ZSwzIGI/YS", "5790b3a845ff692ae3baa62a90c00c50", "xhPDO/QxagWIp/ZWroIUU/JVjcQQI/EDh9JPe/AIjhURJ/ToQkVAr="));
            ps2 = con.prepareStatement(sb2.toString());
            // The receiver's row differs from the sender's only in parameter 1 and the note.
            // Parameters 2 and 3 still give sender then receiver, so both rows record the same
            // direction.
            ps2.setString(1, receiver.getUsername());
            ps2.setString(2, sender.getUsername());
            ps2.setString(3, receiver.getUsername());
            ps2.setNull(4, 4);
            ps2.setString(5, RECEIVER_NOTE);
            ps2.setNull(6, 4);
            ps2.setInt(7, n);
            ps2.setFloat(8, 0.0f);
            // A fresh timestamp is read here, so the two rows can differ by one second.
            ps2.setLong(9, DateUtils.unixTimestamp());
            ps2.setNull(10, 12);
            ps2.executeUpdate();
            // With a rating of 50 and n of 20, the sender is set to 30. The receiver is reloaded
            // just before its own update, so a receiver at 10 becomes 30.
            sender.setStatus(sender.getRating() - n);
            ((LocalSession) sender).save();
            ((LocalSession) receiver).reload();
            receiver.setStatus(receiver.getRating() + n);
            ((LocalSession) receiver).save();
            con.commit();
        }
        catch (Exception ex) {
            try {
                // A failed rollback is ignored so that the ConfigException below is still thrown;
                // the original exception is not attached to it.
                con.rollback();
            }
            catch (SQLException ex5) {}
            throw new ConfigException(StringDecoder.decode("czVlNm45ZDRfMWNkcjdlMGQ1", "56941d7054be54e72f41aec7901405e4", "aTR0YnNlXzVlNHJlcjdvMnJm"));
        }
        finally {
            if (ps != null) {
                try {
                    ps.close();
                }
                catch (SQLException ex2) {}
            }
            if (ps2 != null) {
                try {
                    ps2.close();
                }
                catch (SQLException ex3) {}
            }
            try {
                // Restored on success and failure alike, so later statements on this connection
                // commit on their own again.
                con.setAutoCommit(true);
            }
            catch (SQLException ex4) {}
        }
    }
}
