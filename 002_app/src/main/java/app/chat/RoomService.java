/*
 * Creates or joins a chat room for one client connection, with all work done in the constructor:
 * an empty password opens a new room and any other password joins an existing one. Both paths
 * build SQL text and column names at runtime from StringDecoder output and SettingsCache values,
 * bind only the room name and id as parameters, and on success register the connection through the
 * shared ChatApplication and set recorded. The database checks run only when settings.enabled is
 * true, and registration runs only when settings.debug is true. Rejections leave the constructor
 * as RoomException, while SQLException is printed and swallowed.
 */
package app.chat;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

import org.red5.server.api.service.IServiceCapableConnection;

import app.device.DateUtils;
import com.norvodex.videochat.StringDecoder;

import lombok.SneakyThrows;

/**
 * An instance carries no room state except recorded; after construction, recorded tells whether
 * the client was registered, and a refused room shows up as a RoomException from the constructor.
 */
public class 

RoomService
{

  private ConnectionManager database = ConnectionManager.getInstance(); //все методы базы
  private ConfigLoader settings = ConfigLoader.getInstance(); //настройки конфигурации
  private SettingsCache kvedu = SettingsCache.getInstance(); //настройки сервиса
  /**
   * This ChatApplication object is shared by every instance, so openNewRoom locks on it while it
   * reads and bumps idSeed.
   */
  private ChatApplication channels = ChatApplication.getInstance(); //список всех каналов
  /**
   * Set to true only right after initClientAttributes succeeds; every early return, swallowed
   * SQLException or disabled debug setting leaves it false.
   */
  public Boolean recorded = false; //у нас канал уже занесен в список?

  /**
   * Dispatch depends only on the password length, so a null password throws NullPointerException
   * here; gender and age go by position into joinRoom's isNormalVideo and lati parameters, and the
   * create path takes only the connection and channel name.
   */
  public RoomService(IServiceCapableConnection payload, String channelName, String roomPassword, int id, String type, int gender, float age) throws RoomException {
    if (roomPassword.length() == 0) {
      openNewRoom(payload, channelName);//создание канала
    } else {
      joinRoom(payload, channelName, roomPassword, id, type, gender, age); //переход в канал
    }
  } 

  //Список значений из базы по id
  private Vector loadUserIds(int id) {
    // An empty Vector means the query ran and found no rows; null means it failed, and joinRoom
    // tells the two apart.
    Vector<String> ids = new Vector<>();

    // The text is a decoded prefix, then settings.url pasted in as a string, then a decoded
    // suffix; only the id is bound, at parameter 1.
    String query = new StringBuilder().append(StringDecoder.decode("czNlM2w1ZWNjMHQyIDcq","335c02750e259af8e651060e5a54caaf","NSAwZmVyMm81bTkgYQ==")).append(settings.url).append(StringDecoder.decode("cjNvZm9mbTRfMXUyczBlMXJic2YgNHcyaDdlMnI0ZTkgMnI2bzFvNG1kXz","3ff41201bf4272492614d6dd49537ec1","ZsZG9kYzRrOT01MTMgN2FlbmNkMSAzdWZzZmU0cjFpMmQwIDE9YiBmPzQ=")).toString();
    // Try-with-resources closes the statement even when executeQuery throws.
    try (PreparedStatement statement = this.database.getConnection().prepareStatement(query))
    {
      statement.setInt(1, id); 

      ResultSet resultSet = statement.executeQuery(); 
      while (resultSet.next()) 
      { 
        String userId = resultSet.getString(StringDecoder.decode("cjVvY284","5c8f18f5cc3de19d17fcfafe53390a89","bWZpMWQ4"));
        ids.add(userId); 
      } 
      resultSet.close(); 
      statement.close(); 
    } catch (SQLException e) { 
      e.printStackTrace(); 
      // Null rather than an empty list signals failure to joinRoom, which then returns without
      // registering the client.
      return null;
    }

    return ids;
  }

  //Список значений из базы по имени канала
  private Vector loadUserNames(String roomName)
  {
    // Same shape as loadUserIds, but the room name is bound at parameter 1 and one decoded column
    // is read from each row as a string.
    Vector<String> usernames = new Vector<>();

    String query = new StringBuilder().append(StringDecoder.decode("czBlZWw2ZTZjY3QxIDUq","0e66c15896604221484d4cff3ef731aa","OCA5ZjZyNm8wbTQgMg==")).append(settings.url).append(StringDecoder.decode("ZjFyZGkxZWZuY2Q0XzRsYmllczB0NSAxdzBoZm","1d1fc44be0510f3b01de09f724db7112","UzcmJlMCAxdWRzZWUwcjluZmE3bTJlND1kP2I=")).toString();
    try (PreparedStatement statement = this.database.getConnection().prepareStatement(query))
    {
      statement.setString(1, roomName); 

      ResultSet resultSet = statement.executeQuery(); 
      while (resultSet.next()) 
      { 
        String username = resultSet.getString(StringDecoder.decode("ZjZyNmljZTZuN2","66c67c5168685a4659639efaf6c55d56","RjbjVhMW02ZTg="));
        usernames.add(username); 
      }
      resultSet.close(); 
      statement.close(); 
    } catch (SQLException e) { 
      e.printStackTrace(); 
      return null;
    }

    return usernames;
  }

  //Список значений из базы по имени канала
  private Vector loadUserTags(String roomName) {
    // Same pattern again with the room name bound at parameter 1; row order is whatever the
    // database returns, and it is kept in the Vector.
    Vector<String> tags = new Vector<>();

    String query = new StringBuilder().append(StringDecoder.decode("czdlN2xhZTdjMXQ2IDYq","77a7166479e2a51d91c1a4a7db22b5f5","NCA3ZjlyZW8ybWEgNQ==")).append(settings.url).append(StringDecoder.decode("YjZsMm8wY2JrZV85bDBpZXNldGUgZndmaDJl","620be90eeeff248e16f65251efbe0644","NHI4ZWUgMXU2c2ZlNnI1bjJhNW0xZWU9Zj9i")).toString();
    try (PreparedStatement statement = this.database.getConnection().prepareStatement(query)) {
      statement.setString(1, roomName); 

      ResultSet resultSet = statement.executeQuery();

      while (resultSet.next()) 
      { 
        String tag = resultSet.getString(StringDecoder.decode("YjdsOG9jYzBr","78c0f2db8f5cc083a88963954eb24dff","Zm4yYWRtYmU4"));
        tags.add(tag);
      }
      resultSet.close(); 
      statement.close(); 
    } catch (SQLException e) { 
      e.printStackTrace(); 
      return null;
    }

    return tags;
  }

  //Создание чата
  private void openNewRoom(IServiceCapableConnection payload, String roomName) throws RoomException {
    if (roomName.length() == 0 || roomName.equals("")){
    	
      //Имя нового чата: строка плюс уникальный индекс, пока не найдется свободное
      synchronized (this.channels) {
      roomName = new StringBuilder().append(StringDecoder.decode("RzZ1Y2Vh","6caea8b1293139944f5d4ac3b8a04111","c2V0YQ==")).append(String.valueOf(this.channels.idSeed++)).toString();
      while (this.channels.isNameOnline(roomName) == true) {
        ++this.channels.idSeed;
        roomName = new StringBuilder().append(StringDecoder.decode("R2Z1NWU0","f542fa7fe033a9b75b351e257a183c9c","czJ0Zg==")).append(String.valueOf(this.channels.idSeed++)).toString();
      }
      }
    }

    if (this.settings.enabled) {
      this.database.dropTables();
      // Table and column names come from SettingsCache entries whose keys are decoded here, and
      // they are pasted into the text because JDBC cannot bind identifiers; the room name is the
      // only placeholder.
      String defaultQuery = new StringBuilder().append(StringDecoder.decode("czllN2w1ZWJjNHRiIDUq","975b4b5acea09f467a05a80035cdb4b3","YSBjZmVyYW8wbTkgZg==")).append(kvedu.getValue(StringDecoder.decode("bWJlZW1iYjZlNXJhcz","beb65a7f387d33b0ce1fa9a005633be5","dfZnQzYThiN2xkZTM="))).append(StringDecoder.decode("IGZhMXM2IDBBNiA1aTBuMm5m","f1606502fdab6083ff0ce6b5c4ea00d1","ZWRyYSBiajZvMGk4bjMgZg==")).append(kvedu.getValue(StringDecoder.decode("bWNlM20yYjJlNXI5c2RfYWk0","c32259da47ac69d0e4ee4b25abfd2197","bjdmYW9jXzZ0OWFkYjBsZWU0"))).append(StringDecoder.decode("IGNhMnMyIGRCZSAw","c22de0c5a4e8d9bd865291cf62af5455","b2ZoAFJoPXTwLT==")).append(kvedu.getValue(StringDecoder.decode("aTNkYl8xZmNp","3b1c66f3608ddf0bb2ea577691e7f1a2","NmU2bGZkMw=="))).append(StringDecoder.decode("IDE9YiBmQjMuYXY1aWVzNGk0X2ZjMmhmYTh0N19hdWZzZGU0cjNfOWk4ZGQg","1bf3a5e44f2f87afd4398d1cecdf7a9e","MXdjaGVlY3JkZWYgNyBhQzlPZU4xVmJFZlIzVGEoNUNlQTRTNFRmKDJBZi44")).append(kvedu.getValue(StringDecoder.decode("dTlzN2U4cjFuMGEybTFl","9781021a3ee71ee6bd5c6966a4f0b6e2","YV8zZmVpZWU3bDFkZQ=="))).append(StringDecoder.decode("IDVhZXM1IDRiMmlmbmFhN3IzeWEpMCBmdWFzYW","5e542fa73a0faa0d59f37f65a77e9ca6","kwbmRnNSA5dWZ0M2Y3OGYpNiA1PWEgNz83IGU=")).toString();

      // A host setting equal to one decoded value picks a second form of the lookup; it binds the
      // same single parameter, so the code below serves both.
      if (this.settings.host.equals(StringDecoder.decode("bWRzY3Mw","dc0cabee5d3f37875919b0c0f86ccb64","cWNsYQ=="))){
        defaultQuery = new StringBuilder().append(StringDecoder.decode("czBlOGwwZTRjM3RhIGUq","08043ae4428df8fd1bbf9d38a938ea9d","NCA0ZjJyOG9kbWYgOA==")).append(kvedu.getValue(StringDecoder.decode("bWRlOG03YjdlOHI5c2","d87789e8e9fab8e60466ab82fc037174","VfOHRlYTliZmxhZWI="))).append(StringDecoder.decode("IGNhMXMyIDNBZiA0aTFuNG5k","c123f414d814177a3c70ac613ef6e7d1","ZThyMSA0ajFvN2k3bmEgMw==")).append(kvedu.getValue(StringDecoder.decode("bTJlZG1kYmRlNHJhczNfMWkw","2ddd4a310b073ab77b0f13886b943f4e","bmJmMG83XzN0YWFiYjdsN2Vi"))).append(StringDecoder.decode("IGZhN3NjIDZCOSBk","f7c69de36f4d9585e69f270fa455c343","b2VuMyA2QWYuNA==")).append(kvedu.getValue(StringDecoder.decode("aThkN181ZjVp","8755df8dd0ab88845953f55e5b1f718c","ZGVmbDhkZA=="))).append(StringDecoder.decode("IGQ9MCBhQjcuZXY2aTFzMWlkX2NjMWhhYTF0MF81dWVz","d0a7e611dc1a105e9d2385fcd9754a5e","OWVkcjJfM2k4ZDUgZndjaGRlOXI3ZTUgNCBhQTUuZQ==")).append(kvedu.getValue(StringDecoder.decode("dTJzY2U5cjduMGFmbThl","2c970f83bba245b662fa90261a8af7d3","M19iZmJpYWUybDRkNQ=="))).append(StringDecoder.decode("IDQ9ZCAy","4d295ed54b2be5a33279f4b4c3f9275d","PzkgNQ==")).toString();
      } 

      /* Проверка: не занято ли уже это имя канала */
      try (PreparedStatement statement = this.database.getConnection().prepareStatement(defaultQuery))
      { 
        statement.setString(1, roomName);
        ResultSet resultSet = statement.executeQuery(); 
        // Any row means the name is already taken; RoomException is not an SQLException, so it
        // passes the catch below and leaves the constructor.
        if (resultSet.next())
        {
          throw new RoomException(StringDecoder.decode("YWNsNHI4ZTNhZGQ2eT","c483d6472a99746719ba862eed37697d","RfN3QyYWFrOWU5bjc="));
        }

        if (this.settings.debug) {
          // The new room is registered with fixed decoded values, empty strings, zero numbers and
          // three empty Vectors, because the create path has no user data.
          this.channels.initClientAttributes(payload, StringDecoder.decode("MD","7a1296cacfa3d84f99007cdf63953751","c="), roomName, StringDecoder.decode("Z2V1N2Vm","e7ff99c145959d4d944d6b8d4f17439e","c2Z0OQ=="), "", StringDecoder.decode("Y2","ba89b425ce68d87b1f1a7006366d68dc","I="), "", StringDecoder.decode("MD","062e4a30293d4d7e575e749b4105a5b3","A="), StringDecoder.decode("MT","04a6ceedf6aedcb5aa90b2e92436c522","A="), StringDecoder.decode("bjhv","8db82c61c63009bd3c6aab30054bfc70","ZA=="), "", "", "", "", "", 0, 0.0F, 0, new Vector(), new Vector(), new Vector());
          this.recorded = true;
        }

        resultSet.close(); 
        statement.close();
    	} catch (SQLException e) { 
        e.printStackTrace(); 
    	}
	} else if (this.settings.debug) {
      this.channels.initClientAttributes(payload, StringDecoder.decode("MG","f127981621b8ea770c02fdf82406b993","Y="), roomName, StringDecoder.decode("Z2R1ZWVl","deec55e32bdd532f116db75e14594220","c2N0NQ=="), "", StringDecoder.decode("Yz","379048e47dd10fe50eb834f5f31cbc48","M="), "", StringDecoder.decode("MD","32fa0dc17c9fce647f385d9708b5827d","M="), StringDecoder.decode("MT","416f1c14475eda6b5f23aa7c04611f19","Q="), StringDecoder.decode("bmNv","c13ad715ba628b37f819f77df0477ac0","MQ=="), "", "", "", "", "", 0, 0.0F, 0, new Vector(), new Vector(), new Vector());
      this.recorded = true;
    }

    }

  //Вход в существующий канал
  @SneakyThrows
  private void joinRoom(IServiceCapableConnection payload, String roomName, String roomPassword, int id, String type, int isNormalVideo, float lati) {
    if (this.settings.enabled) {
      this.database.dropTables();
      // Like openNewRoom's lookup, but with two placeholders: the room name at 1 and the id at 2;
      // no row means the pair does not match.
      String defaultQuery = new StringBuilder().append(StringDecoder.decode("c2VlYmwxZWNjM3RlIGUq","eb1c3eed8329d10e1cc2c0a6411571f9","ZCA4ZjNyMm85bWQgMQ==")).append(kvedu.getValue(StringDecoder.decode("bWFlZm0xYmNlYnI2cz","af1cb67380059097718c75a311f1f1c0","dfM3Q4YTBiMGw1ZTk="))).append(StringDecoder.decode("IGVhOXMyIDFBZCBkaWRuOW4w","e921ddd9098fa9bce528f58a035863d5","ZTlyOCBmamFvOWlibmMgZQ==")).append(kvedu.getValue(StringDecoder.decode("bTZlZm1lYjRlZnIwczFfZGlk","6fe4f01dd0fb0790ba2a50d5e266652d","bjBmZm9iXzB0N2E5YjBsYmVh"))).append(StringDecoder.decode("IDNhNnM4IDlCNSA1","36895503101829f23ed410417a7fa3ab","bzBuMyAxQTAuMQ==")).append(kvedu.getValue(StringDecoder.decode("aWNkN19jZjlp","c7c9c0e7cf60ca52bbf0bd68b311fd1c","Y2UwbGVkNw=="))).append(StringDecoder.decode("IGQ9MiBhQjguYXYyaWRzM2lhX2ZjZGg1YTJ0MV81dWFzOGUzcmRfY2lhZDkg","d2a8a2d3afd5215a83dca966f560228b","Nnc2aGZlNXI2ZTAgMkMyTzhOYlZkRTJSYVQ4KGFDMkFkUzNUYShmQWQuNQ==")).append(kvedu.getValue(StringDecoder.decode("dTNzNmVkcjFuNGE0bWFl","36d144a9db27ce2ce45a254c63bb8395","OV9kZmJpMmU3bGNkZQ=="))).append(StringDecoder.decode("IGNhYnMxIDliZWkzbjRhOHJkeTYpZSBkVTFTNUk3TjBH","cb19e348d6ed1570335126c68fdeb433","MyAzdTV0MWYyODYpYyA2PTggZj9kIGVhYm40ZDMgMw==")).append(kvedu.getValue(StringDecoder.decode("aTRkNl9mZjdp","46f7dfea2d26150f7ca18dec667db4c0","ZGVmbGVkYQ=="))).append(StringDecoder.decode("IGQ9NyA2","d76c5e4760fbed9127dad7690bff7b78","P2MgNQ==")).toString();

      if (this.settings.host.equals(StringDecoder.decode("bTNzYnMx","3b1d9fd8ddb2c1203ef2db0cafc56f23","cWRsOQ=="))){
        defaultQuery = new StringBuilder().append(StringDecoder.decode("czFlYmxlZTVjYnQ5IDYq","1be5b96aa312eb2f3f54845da0c48780","YSBhZjNyMW8ybWUgYg==")).append(kvedu.getValue(StringDecoder.decode("bTNlZW1mYjVlY3I5c2","3ef5c9c6d997031533dd92ee6f996bb2","NfNnRkYTliOWw3ZTA="))).append(StringDecoder.decode("IDJhZXNjIGNBYyBkaThuY242","2ecccd8c6ff138cca8eeaf5781c3ad0f","ZWZyZiAxajNvOGljbmMgYQ==")).append(kvedu.getValue(StringDecoder.decode("bTFlOG04YjNlY3Jic2FfNGkw","1883cba4046140dd2381a6e3a292ac9e","bjRmNm8xXzR0MGFkYmRsMmUz"))).append(StringDecoder.decode("IGZhYXNkIDZCYiAy","fad6b2005cffd5ad3bd9e7fa7e4488e4","bzFfOIG5ZLIbYk==")).append(kvedu.getValue(StringDecoder.decode("aTVkOV8wZjFp","5901cdb834874e44a9da67a91d8ee2be","Y2VkbGJkOA=="))).append(StringDecoder.decode("IDc9ZSAwQmQuY3ZlaTNzY2ljXzZjNGgxYTR0M19hdT","7e0dce3cc64143a90282a2488ef4d7b5","lzMGUycjhfMmlhZDIgNHc4aDhlZXJmZTQgZEE3LmI=")).append(kvedu.getValue(StringDecoder.decode("dTJzN2VicmZuZGE2bWVl","27bfd6ea93739ab0c42b755e276f7666","YV85ZjNpN2UzbDlkYQ=="))).append(StringDecoder.decode("IGY9MiBkP2Eg","f2da7a0fee6e3619424c800bca7c794c","N2FhbjBkZiBl")).append(kvedu.getValue(StringDecoder.decode("aWNkZF80Zjlp","cd492ae3d918580171bbeda3ad9fb3e4","MmVhbGVkMw=="))).append(StringDecoder.decode("IGI9NiAw","b60acaaab48014816d8f4c8c251487b6","P2EgYw==")).toString();
      } 

      try (PreparedStatement statement = this.database.getConnection().prepareStatement(defaultQuery))
    	{
        statement.setString(1, roomName); 
        statement.setInt(2, id); 

        ResultSet resultSet = statement.executeQuery();
        if (!resultSet.next())
        {   
          throw new RoomException(StringDecoder.decode("aWFuZXY5YWFsMmliZDdfZX","ae9a2b7e27cb6a0df472dced76382b40","UyczdlY3JicDZhYXMwc2Q="));
        }

        //Пароль сверяется с хэшем сохраненного значения и id
        if (roomPassword.equals(HashUtil.md5(new StringBuilder().append(resultSet.getString(this.kvedu.getValue(StringDecoder.decode("cDOmExUjjpW1J937jpFv","2f66540e489c6f22f0ca8b907d42f230","YV4mEtmoW4XdoHFeNv=="))).toString()).append(String.valueOf(id)).toString())))
        {
          // A true value in this boolean column rejects the join before any time or access checks
          // run.
          if (resultSet.getBoolean(StringDecoder.decode("dmVpM3NiaTlfY2MzaDlhY3Q4XzR1","e3b9c39c841c768206f18cd1318ec5e9","MXNjZTdyNl84YjJhMG42bmZlMWQ4")))
          {
            resultSet.close();
            statement.close();

            throw new RoomException(StringDecoder.decode("YjJhZW5l","2ee8c6acc697ae7dd757f7b87ea411d2","bjhlY2Q2"));  
          }

          Date date = new Date();

          // The column holds Unix seconds, so it is compared with the current millis divided by
          // 1000; a stored 1700000100 against a current 1700000000 rejects the join.
          if (resultSet.getLong(StringDecoder.decode("djdpMHNmaThfZGM4aGFhOHQ0XzN0","70f8d8a843420aa4c2874be0390c0c17","NGkybTBlYWxheTRfY2IyYThuNw==")) > date.getTime() / 1000L)
          {
            /* ОШИБКА - ДОСТУП ЕЩЕ НЕ ОТКРЫТ */
            throw new RoomException(StringDecoder.decode("YmVhM25j","e3cf2b1d5217604669289d37c5ca4591","bmZlMmRi"));
          }
            	
          Boolean isAnonymous = true;	
          if ((this.kvedu.isTrue(StringDecoder.decode("dWRzM2VjcjBfZGE1YzBjMmU5c2","d3c0d5029b449220dc28fb9adb3732da","JzNF80ZTluMmEyYjBsZGVjZDI="))) && (!this.kvedu.getValue(StringDecoder.decode("dTNzY2UycjJfYWFkY2VjZmUy","3c22adef211d77f6e096182839530860","czFzMV9kZjdpN2VmbDZkZQ==")).equals(""))) {

            // First check: when its setting is non-empty, the row column named by one setting is
            // compared with another setting's value, giving true on equal and false otherwise.
            if (!this.kvedu.getValue(StringDecoder.decode("dWRzOWVkcjFfMmEyY2ZjYWU3c2VzY185","d9d122fa7ec977c7499abf7210416819","YTdsN2xjbzd3NF85djlhYWxidWZlNw==")).equals("")){
              if (resultSet.getString(this.kvedu.getValue(StringDecoder.decode("dTNzYWU5cmZfM2E1YzBjZmU1","3a9f350f54c004439adeba2086e21262","czRzY18wZjBpNGU0bDNkOQ==")))
            		  .equals(this.kvedu.getValue(StringDecoder.decode("dTVzNWUwcjRfNGE4YzljNmVkczJzZV8y","55044896d2e22c76c106d0ed2e4b6f00","YTJsY2w3bzZ3Y18xdjBhNmxkdTBlZQ==")))) 
            {
              isAnonymous = true;	            		}
              else
              {
		            	isAnonymous = false;
              }
            }

            if (!this.kvedu.getValue(StringDecoder.decode("dWFzNmVjcjhfOWEyYzZjM2VhczdzZV","a6c89263a7e3c18d4e6b367ff3308223","8zZGNlMW44eWRfNHZlYTZsYnUzZTY=")).equals("")){
              if (resultSet.getString(this.kvedu.getValue(StringDecoder.decode("dWNzYmUycmVfY2FjY2JjMmU0","cb2eccb2435fa22e11b3cccbc57189f4","czNzNV9mZmFpMmUybGVkMQ==")))
            		  .equals(this.kvedu.getValue(StringDecoder.decode("dTRzOGVkcjdfMWFjYzNjYWVmc2FzYl","48d71c3afaba3cecb2212febf5d7b9dd","9hZDNlY25leWNfYnYyYTJsMXUyZWY="))))
              {
            		isAnonymous = false;
              }
            }
        } 
        	
          // False from either check rejects the join after closing the result set.
          if (!isAnonymous)
          {
            resultSet.close();
            statement.close();

            throw new RoomException(StringDecoder.decode("dTlzY2VhcmZfNmFjY2VjMWVl","9caf6ce1e31afae8b2ce35f505220d83","czNzMV9hZGZlYW5laThlYmQy"));
          }

        // A rejection applies only when the setting is on and the column is non-null and differs
        // from the decoded value; a null column lets the join go on.
        if ((this.kvedu.isTrue(StringDecoder.decode("ZTltNWFkaTVsYl84YTRjOX","95d5b849cc3ea44e6d235d22c78fd918","RjaWN2M2FldGFpNG80bmU="))) && (resultSet.getString(StringDecoder.decode("djNpOXMwaWNfZmM5aDdhMHRiXzhlY21h","390cf970b8ca04f91d09b58c2a5d3c6e","YTBpNGxmXzl2MWVkcjBpOWZiaTVlOGRj")) != null) && (!resultSet.getString(StringDecoder.decode("djVpOHM4aWJfZmM2aDBhM3Q0X2RlMG05","588bf6034d09f221ef1918425d97c721","YWZpMmwyXzF2ZWVmcjFpOWYxaThlNGQy")).toString().equals(StringDecoder.decode("MT","200768cc23b62599c1e3fe58bb9f06fe","I=")))) {
            resultSet.close();
            statement.close();
            throw new RoomException(StringDecoder.decode("ZTVtOWEyaTFsN185bjdvMnQx","59217972183c2097a547d927b628f610","Xzh2M2VjcjJpMGY5aTdlYWQ1"));
        }

        // Read before the role checks so it can go to initClientAttributes as the owner argument.
        String owner_login = resultSet.getString(this.kvedu.getValue(StringDecoder.decode("aTZkNl8zZjBp","6630b9829fd44d3e0301196c4b1592f4","YmU5bDhkMg==")));
        String geychie = StringDecoder.decode("dTZzNW","65eba7749089ffc74f3a6b94ff548ed8","VlcmI=");
        	
        if (resultSet.getString(StringDecoder.decode("djdpOXM4aThfYmM2aGFhNX","7988b6a531f020c44bdd3473ad56261d","QzXzFpZnMwXzJtMG9jZDQ=")).toString().equals(StringDecoder.decode("MT","95053c697a6c2c3d0b59e242bcd20b34","k="))) {
          geychie = StringDecoder.decode("bThv","81c86728a9dee252ccf24203cb5d6a69","MWRj");
        }
          	
        if (resultSet.getString(StringDecoder.decode("djRpN3M1aTBfN2NmaDhhMH","47507f80a6a7c4e6d08064b5fd5159ae","RhXzZpYXM3X2NtNG9lZDY=")).toString().equals(StringDecoder.decode("M2","f2fb64f0c424e28931c39e69c4cf11ac","Y="))) {
          geychie = StringDecoder.decode("YTFkOG0w","180cc83359e565a6acccf69b635eb3cd","aWNuYw==");
        }        
          	
        if (resultSet.getString(StringDecoder.decode("djBpN3NlaWVfY2M2aGNhZH","07eec6cd5cc4180e02b2c5bbf4f82ce2","Q1X2NpY3M0XzFtOG8wZGU=")).toString().equals(StringDecoder.decode("Mj","9401f0f05435ffca4dde269742160c27","k="))){
          geychie = StringDecoder.decode("cDFyMGVhbT","10a82ba8d9a72e32a44eeec6b972f896","hpMnVibWE=");
        }        

        // Applies only when geychie holds this decoded value and the column is non-null.
        if ((geychie.equals(StringDecoder.decode("cGJyOGU5bT","b895e6bac5ebd4c6a9ad400893e3b278","VpZXU2bWI="))) && (resultSet.getString(StringDecoder.decode("djZpZnNmaWNfMWM3aDdhMn","6ffc1772b134cbe97e2759d32adde37d","RiXzFlM3g0cGNpYnJlZTk=")) != null))
        {
          // The column is in seconds, so it is multiplied by 1000 to compare with
          // currentTimeMillis.
          long dohuyaLi = resultSet.getLong(StringDecoder.decode("djRpOHMzaTlfY2M1aGRhMH","4839c5d062a4d5f5eb9e34a01e52bf8e","Q2XzJlYXg0cGRpNXJmZTU=")) * 1000L;
          // A stored 0 or a negative value never resets geychie; a past time such as 1000 seconds
          // (1,000,000 ms) resets it to the decoded value below.
          if ((dohuyaLi > 0L) && (dohuyaLi < System.currentTimeMillis()))
          {
            geychie = StringDecoder.decode("dWRzNm","d6c56e4c29c6b53af55908e6cfe7de4e","VjcjU=");
          }
        }          	
          	
        // For these two geychie values only, a client attribute is set when both columns hold the
        // decoded values; nothing is rejected here.
        if ((geychie.equals(StringDecoder.decode("bWVv","e1a5d8d60db3fdfb489ebabb13439e11","MWRh"))) || (geychie.equals(StringDecoder.decode("YWZkYm0x","fb1a941a9f586a9e9cb03b8befe45343","aWFuOQ==")))) {
          if ((resultSet.getString(StringDecoder.decode("djRpNHMzaWZfNGNhaDVhY3QzX2","443f4a5c3dda2a1e9aaf112bc43bfc20","RpZG5hdjJpYXMxaWViOWxhZWE=")).equals(StringDecoder.decode("MT","96a9ae96dfcb3da46eddc4b45d7a38b6","k="))) && (resultSet.getString(StringDecoder.decode("djFpNXM0aWNfMmM1aDNhNHRkXzhhMWwybG","154c2534d812f81721bf7a0783faf538","ZvOHcxXzdpMm4xdmJpZnM3aWFiMGw3ZTg=")).equals(StringDecoder.decode("MT","83d17ab7844385ea17ea4aad67427cc4","g=")))){
            payload.getClient().setAttribute(StringDecoder.decode("aTduNHYyaWNz","742ca32fb363673e49f5701b02fda032","YWkzYjJsZmVi"), StringDecoder.decode("eWZl","fda3fd1740816a666e120d58c760495a","ZHNh"));	              		
          }
        }        
          	
        // This limit check runs for every other geychie value and needs all five conditions,
        // including a date column equal to DateUtils.unixTimestamp().
        if ((!geychie.equals(StringDecoder.decode("bWVv","e2719ce8f696d8b3da8ae2288f3f7b5e","MmQ3"))) && (!geychie.equals(StringDecoder.decode("YWFkM21k","a3dd0e811a785c0de6b78e0975461a9a","aWRuMA==")))) {
          if ((resultSet.getString(StringDecoder.decode("djhpMXNkaWNfNGMzaDhhMnRmXzFv","81dc4382f1020871d4874e7601fb655a","MG4yvGPsHC65WDGnQMP0JJgjSp==")) != null) && (resultSet.getString(StringDecoder.decode("dmNpMnNjaTFfYWM0aDVhMHRhX2Fs","c2c1a450aa0574a5fc405fa9a97987c9","MGE1czd0NF9hbzVuZmxjaTRuMGU1")) != null) && (!this.kvedu.getValue(StringDecoder.decode("dWZzNWVicmRfMXQwaWFt","f5bd10a0b419ce94df01cfd99a7a89f4","MGZrRoWgGSa3dXZtGRK6")).equals("")) && (!this.kvedu.getValue(StringDecoder.decode("dWNzMWVlcmZfZHRkaTBt","c1efdd06672ece6ed15119e79f513ed8","NmF0IeehCfcpoBQqVHY2")).equals(StringDecoder.decode("MG","a14f708d2f9c6503a7f93aa0f48c8387","E="))) && (resultSet.getString(StringDecoder.decode("djFpMXM2aTRfMGM0aDlhNnRmX2Js","11640496fb159b775f1b623b13688a53","MWE1czl0Yl83bzduNWxmaTFuYmU2")).equals(DateUtils.unixTimestamp())))
          {
            int vsemprohel = 0;
            int wtf = 0;
			try 
            {
            	// A value that does not parse leaves vsemprohel at 0, so it can never exceed the
            	// limit.
            	vsemprohel = Integer.valueOf(resultSet.getString(StringDecoder.decode("djJpZHNiaWVfNGMxaDVhNnRhX2Fv","2dbe4156aacf164bcce86bdc6e6abfc2","Y25mbDFpNm40ZWJfY3NjZWVjOA=="))).intValue();
            } catch (NumberFormatException e) {
            	
            }
            	
            //Лимит из настроек задан в минутах
            int limit = Integer.valueOf(this.kvedu.getValue(StringDecoder.decode("dTVzYmVhcjNfYXQ3aWJt","5ba3a7b6a573bacf6be79dbe495f2598","NmVhXzVsN2kzbWJpYXRj"))).intValue();
            limit *= 60;
            if ((vsemprohel > limit) && (limit != 0)){
                resultSet.close();
                statement.close();
                throw new RoomException(StringDecoder.decode("dTJzNWU4ZDBfOG01YTd4Ml9ldG","25808572ef5fd5de781887934c14a128","ZpNW1mZWRfNXRkb2VkN2E4eTE="));
            }
          }
        }           	
          	
        // A connection already online under this room name is kicked before the new one is
        // registered, so the name maps to one client.
        if (this.channels.isNameOnline(roomName)){

          this.channels.kickByName(roomName, StringDecoder.decode("bDBvN2c1Z2RlM2RkX2FhNG4xbzJ0","075d3da41288eb3e738ac4c718918456","OGg4ZWVyYl8zcGVsN2EzYzhlYQ=="));
        }

        Vector ids = loadUserIds(id);
        Vector tags = loadUserTags(roomName);
        Vector usernames = loadUserNames(roomName);
        if (ids == null || tags == null || usernames == null) {
          return;
        }

        if (this.settings.debug) {
          // Only this call registers a joining client: the row's owner, the resolved geychie, the
          // caller's type, isNormalVideo, lati and id, and the three loaded Vectors.
          this.channels.initClientAttributes(payload, owner_login, roomName, geychie, "", StringDecoder.decode("Y2","af0c1405c6df728548064140f7624ba3","E="), "", StringDecoder.decode("MT","52b3175f2906c757e436230f6f4303e1","U="), StringDecoder.decode("MW","f4015772074635b929e42d710b1cc3e9","Y="), type, "", "", "", "", "", isNormalVideo, lati, id, ids, tags, usernames);
          this.recorded = true;
        }
        }

        resultSet.close();
        statement.close();
    	} catch (SQLException e) {
        // As in openNewRoom, an SQL failure is printed and the join ends without registration and
        // without an exception.
        e.printStackTrace();
    	}
	} else {
        // With database checks disabled, every join is refused, unlike openNewRoom, which still
        // registers in debug mode.
        throw new RoomException(StringDecoder.decode("aTBuYnZhYWVsZmkxZDFfMn","0baef112f1d244025d3d1a1bd27b9909","VmczFlZHIycDRhNHMwczI="));
	  }
	}
}
