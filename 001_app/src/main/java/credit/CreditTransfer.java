/*
 * Moves credits from one user to another and records the move as two rows in the prefixed
 * transactions table: one "send" row owned by the sender and one "receive" row owned by the
 * receiver, both with the same from, to and amount. The input checks run first. The balance check,
 * both inserts and both balance saves then run inside one static lock and one database
 * transaction. A ChatException keeps its own message. Any other failure becomes
 * "send_credits_error". Either way the transaction is rolled back.
 */
package credit;

import com.norvodex.videochat.AppContext;
import com.norvodex.videochat.ChatException;
import app.chat.ChatUser;
import app.chat.ChatMember;
import app.device.DateUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 * This class handles credit transfers among users.
 */
public class CreditTransfer {
    public static final String SUBJECT_SEND = "send";
    public static final String SUBJECT_RECEIVE = "receive";
    /**
     * Static, so every CreditTransfer instance shares it. The balance check and the balance
     * updates therefore never interleave between two transfers in this process.
     */
    private static final Object TRANSFER_LOCK = new Object();
    
    /**
     * Sends credits from a user to another.
     * @param sender User who sends the credits.
     * @param receiver User who receives the credits.
     * @param amount Credits to be sent.
     * @throws ChatException
     */
    public void transfer(ChatUser sender, ChatUser receiver, int amount) throws ChatException {
        // Zero and negative amounts are rejected so that a transfer can never take credits from
        // the receiver.
        if (amount <= 0) throw new ChatException("invalid_amount");
        if (sender.isGuest() || receiver.isGuest()) throw new ChatException("cant_send_credit_guest");
        if (sender.getUsername().equals(receiver.getUsername()))
            throw new ChatException("cant_send_credit_yourself");

        // The connection is fetched outside the try, so any failure here reaches the caller
        // unwrapped.
        Connection con = AppContext.getDatabase().getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;
        // insert the transaction data into transactions table
        synchronized (TRANSFER_LOCK) {
        try {            
            // check if user has enough credit to send this amount            
            ((ChatMember) sender).loadProfile();
            // The rating is truncated to an int, so a stored 12.7 counts as 12 credits in the
            // check.
            int senderCredit = (int) sender.getRating();
            
            if (senderCredit < amount) throw new ChatException("not_enough_credit");
            
            // Auto-commit is turned off only after the balance check, so both inserts commit
            // together or are rolled back together.
            con.setAutoCommit(false);
            
            // transaction for the sender
            stmt = con.prepareStatement(new StringBuilder(" insert into ")
                   .append(AppContext.getConfig().getTablePrefix()).append("transactions ")
                   .append(" ( userid, from_uid, to_uid , refer_uid, subject , gateway_id , credits, price, timestamp, payment_txn_id ) ")
                   .append(" values ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )").toString());
            stmt.setString(1, sender.getUsername());
            stmt.setString(2, sender.getUsername());
            stmt.setString(3, receiver.getUsername());
            // No referral, gateway or payment id applies to a transfer, so those columns are set
            // to SQL NULL.
            stmt.setNull(4, Types.INTEGER);
            stmt.setString(5, SUBJECT_SEND);
            stmt.setNull(6, Types.INTEGER);
            stmt.setInt(7, amount);
            // A transfer has no price, so 0 is stored.
            stmt.setFloat(8, 0);
            // Each row reads its own timestamp, so the two rows can differ by a second.
            stmt.setLong(9, DateUtils.unixTimestamp());
            stmt.setNull(10, Types.VARCHAR);
            stmt.executeUpdate();
            
            // transaction for the receiver
            stmt2 = con.prepareStatement(new StringBuilder(" insert into ")
                   .append(AppContext.getConfig().getTablePrefix()).append("transactions ")
                   .append(" ( userid, from_uid, to_uid, refer_uid, subject , gateway_id , credits, price, timestamp, payment_txn_id ) ")
                   .append(" values ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )").toString());
            // Only the owning user and the subject differ from the sender row.
            stmt2.setString(1, receiver.getUsername());
            stmt2.setString(2, sender.getUsername());
            stmt2.setString(3, receiver.getUsername());
            stmt2.setNull(4, Types.INTEGER);
            stmt2.setString(5, SUBJECT_RECEIVE);
            stmt2.setNull(6, Types.INTEGER);
            stmt2.setInt(7, amount);
            stmt2.setFloat(8, 0);
            stmt2.setLong(9, DateUtils.unixTimestamp());
            stmt2.setNull(10, Types.VARCHAR);
            stmt2.executeUpdate();
            
            // update sender credit
            sender.setRating(senderCredit - amount);
            ((ChatMember) sender).saveCredits();

            // update receiver credit
            ((ChatMember) receiver).loadProfile();
            // Example: the sender has 50 and the receiver has 10, and 20 is sent. The sender is
            // saved with 30 and the receiver with 30.
            int receiverCredit = (int) receiver.getRating();
            receiver.setRating(receiverCredit + amount);
            ((ChatMember) receiver).saveCredits();

            con.commit();
        }
        catch (ChatException e) {
            // Rethrowing keeps specific codes such as "not_enough_credit" visible to the caller.
            try { con.rollback(); } catch (SQLException e2) { }
            throw e;
        }
        catch (Exception e) {
            try { con.rollback(); } catch (SQLException e2) { }
            throw new ChatException("send_credits_error");
        }
        finally {
            if (stmt != null) try { stmt.close(); } catch (SQLException e) {}
            if (stmt2 != null) try { stmt2.close(); } catch (SQLException e) {}
            // Puts the connection back into auto-commit mode, whether the transfer succeeded or
            // failed.
            try { con.setAutoCommit(true); } catch (SQLException e) { }                        
        }
        }
    }    
}
