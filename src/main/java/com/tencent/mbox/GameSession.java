/*
 * Builds and sends server requests, and turns batches of parsed response tables into screen
 * content, settings and user records. Each send method maps a numeric code to a path with
 * applyRequestPath, adds the stored _uid, _sid and _a8 settings through addAuthParams, and passes
 * the request to the PacketSender made in the constructor. processResponses walks each table by
 * its "type" tag, and user tables are appended to responses. A later result table in the batch
 * becomes a ResponseInfo, which handleResponse uses to pick the newest matching record before the
 * listener is told. endResponses clears responses, and reset followed by repeated updateProgress
 * calls drives a progress value and a timeout.
 */
package com.tencent.mbox;

import javax.microedition.lcdui.Image;
import com.tencent.mbox.cp.InfoListener;
import com.tencent.mbox.cp.OppUserInfo;
import com.tencent.mbox.cp.PlayerInfo;
import com.tencent.mbox.cp.ResponseInfo;
import com.tencent.mbox.cp.UserInfo;

import java.util.Hashtable;
import java.util.Vector;

public final class GameSession
{

    /**
     * Both vectors start empty, and the PacketSender receives this object alongside the client.
     */
    public GameSession(MBoxCore client)
    {
        session = client;
        responses = new Vector();
        players = new Vector();
        connector = new PacketSender(client, this);
    }

    /**
     * Decodes Base64 text into image bytes and appends the image to the shared
     * MessageCanvas.images list. A failure to decode or to create the image is printed and the
     * image is skipped, so the list has no entry for it.
     */
    private static void loadImage(String data)
    {
        try
        {
            byte bytes[] = Base64Decoder.decode(data);
            Image image = Image.createImage(bytes, 0, bytes.length);
            MessageCanvas.images.addElement(image);
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * A missing or empty value gives defaultValue, for example "" gives defaultValue and "12"
     * gives 12. A non-numeric value makes Integer.parseInt throw NumberFormatException, which is
     * not caught here, and a stored value that is not a String throws ClassCastException.
     */
    public static int getInt(Hashtable hashtable, String key, int defaultValue)
    {
        String value = (String)hashtable.get(key);
        return value == null || value.length() == 0 ? defaultValue : Integer.parseInt(value);
    }

    /**
     * Never returns null: a missing key gives "", so callers can call length() or endsWith without
     * a null check.
     */
    public static String getString(Hashtable hashtable, String key)
    {
        String value = (String)hashtable.get(key);
        return value != null ? value : "";
    }

    // Maps a request code to its server path; unknown codes leave the path unchanged.
    private static void applyRequestPath(RequestParams request, int code)
    {
        // Codes 1504 to 1508 share one path and differ only in _type 0 to 4, which sendFeedRequest
        // relies on by adding its type to 1504. Codes 1 and 2 are the two payment types that
        // sendPayment passes straight through.
        switch(code)
        {
        case 10:
            request.url = "index.m";
            return;

        case 16:
            request.url = "profile.m";
            return;

        case 17:
            request.url = "loginInput.m";
            return;

        case 18:
            request.url = "verify.m";
            return;

        case 20:
            request.url = "onlineList.m";
            return;

        case 100:
            request.url = "help.m";
            return;

        case 101:
            request.url = "login.m";
            return;

        case 102:
            request.url = "logout.m";
            return;

        case 2100: 
            request.url = "invoke/uploadData.m";
            return;

        case 1001: 
            request.url = "invoke/getUserInfo.m";
            return;

        case 1002: 
            request.url = "invoke/getOppUserInfo.m";
            return;

        case 1003: 
            request.url = "invoke/getServTime.m";
            return;

        case 1504: 
            request.url = "invoke/getFeedInfo.m?_type=0";
            return;

        case 1505: 
            request.url = "invoke/getFeedInfo.m?_type=1";
            return;

        case 1506: 
            request.url = "invoke/getFeedInfo.m?_type=2";
            return;

        case 1507: 
            request.url = "invoke/getFeedInfo.m?_type=3";
            return;

        case 1508: 
            request.url = "invoke/getFeedInfo.m?_type=4";
            return;

        case 1509: 
            request.url = "invoke/joinChallenge.m";
            return;

        case 1510: 
            request.url = "invoke/giveUpChallenge.m";
            return;

        case 1:
            request.url = "invoke/pay.m?_type=1";
            return;

        case 2:
            request.url = "invoke/pay.m?_type=2";
            return;

        case 12:
            request.url = "scoreTop.m";
            return;

        case 2002: 
            request.url = "invoke/getRankData.m?_type=2";
            return;

        case 2003: 
            request.url = "invoke/getRankData.m?_type=1";
            return;

        case 2005: 
            request.url = "invoke/getRankData.m?_type=3";
            return;
        }
    }

    /**
     * After a result table, copies state from the records collected so far in responses. Id 6
     * keeps the message, 7 the self user, 8 and 10 the opponent, and 9 rebuilds the player list.
     * Each field is reset first, so a result without a matching record before it clears the old
     * value.
     */
    private void handleResponse(int id, ResponseInfo info)
    {
        switch(id)
        {
        default:
            break;

        case 6:
            lastMessage = info.getMessage();
            break;

        case 7:
            selfUser = null;
            if(responses.size() > 0)
            {
                // Only the newest element is checked: if it is of another type, selfUser stays
                // null even when an earlier UserInfo is present.
                Object last = responses.elementAt(responses.size() - 1);
                if(last instanceof UserInfo)
                    selfUser = (UserInfo)last;
            }
            break;

        case 8:
        case 10:
            oppUser = null;
            if(responses.size() > 0)
            {
                Object last = responses.elementAt(responses.size() - 1);
                if(last instanceof OppUserInfo)
                    oppUser = (OppUserInfo)last;
            }
            break;

        case 9:
            // Collects distinct players, keeping at most 50
            players.removeAllElements();
            for(int j = 0; responses != null && j < responses.size(); j++)
                if(responses.elementAt(j) instanceof PlayerInfo)
                {
                    PlayerInfo player = (PlayerInfo)responses.elementAt(j);
                    int k;
                    // Linear search by openId, which getString never leaves null. A duplicate
                    // keeps the first occurrence's position and data.
                    for(k = 0; k < players.size(); k++)
                    {
                        PlayerInfo other = (PlayerInfo)players.elementAt(k);
                        if(player.openId.equals(other.openId))
                            break;
                    }

                    if(k == players.size())
                    {
                        // At the cap the oldest entry is dropped. With 50 held and a new id
                        // arriving, index 0 is removed and the new player lands at index 49.
                        if(players.size() == 50)
                            players.removeElementAt(0);
                        players.addElement(player);
                    }
                }

            break;
        }
    }

    /**
     * Copies the three session settings into the request, putting "" for any that is absent so all
     * three parameters are always sent. request.params must already exist, and every caller here
     * creates it just before.
     */
    private void addAuthParams(RequestParams request)
    {
        String uid = (String)session.settings.get("_uid");
        String sid = (String)session.settings.get("_sid");
        String a8 = (String)session.settings.get("_a8");
        if(uid == null)
            request.params.put("_uid", "");
        else
            request.params.put("_uid", uid);
        if(sid == null)
            request.params.put("_sid", "");
        else
            request.params.put("_sid", sid);
        if(a8 == null)
            request.params.put("_a8", "");
        else
            request.params.put("_a8", a8);
    }

    /**
     * When a screen is shown, the message goes to the current screen with that screen's own
     * pageState; otherwise the sender is stopped instead. Either way dataReceived is set, so
     * updateProgress switches to its fill-up branch.
     */
    public final void displayMessage(String message)
    {
        if(MBoxCore.screenShown)
            session.getCurrentScreen().onMessage(session.getCurrentScreen().pageState, message);
        else
            connector.stop();
        dataReceived = true;
    }

    /**
     * Sends the give-up path with the auth parameters and the opponent id, and no input items.
     */
    protected final void giveUpChallenge(String oppUin)
    {
        RequestParams request = new RequestParams();
        applyRequestPath(request, 1510);
        request.params = new Hashtable();
        addAuthParams(request);
        request.params.put("_oppUin", oppUin);
        connector.request(request, null);
    }

    /**
     * A request whose url is empty is dropped without sending.
     */
    public final void sendRequest(RequestParams request, InputItem items[])
    {
        if(request.url.length() != 0)
            connector.request(request, items);
    }

    /**
     * Handles one batch of tables in order. When a screen is shown, a page that returns to host is
     * cleared before the loop and ended after it. The shared image list is also emptied, so only
     * images from this batch remain.
     */
    public final void processResponses(Hashtable tables[])
    {
        if(MBoxCore.screenShown)
        {
            if(session.getCurrentScreen().returnsToHost)
                session.getMainScreen().clearPage();
            MessageCanvas.images.removeAllElements();
        }
        for(int i = 0; i < tables.length; i++)
        {
            String type = getString(tables[i], "type");
            int index = 0;
            // Finds the position of type in Element.tagNames, or -1 if it is absent. That position
            // picks the case below, so reordering tagNames changes how each table is treated.
            do
            {
                if(index >= Element.tagNames.length)
                {
                    index = -1;
                    break;
                }
                if(Element.tagNames[index].equals(type))
                    break;
                index++;
            } while(true);
            switch(index)
            {
            default:
                break;

            // User tables become records chosen by their id and are appended to responses. They
            // take effect only when a later result table with a matching id reaches
            // handleResponse.
            case 11:
                Hashtable userTable = tables[i];
                int infoId = getInt(userTable, "id", -1);
                switch(infoId)
                {
                case 8:
                case 10:
                    OppUserInfo oppInfo = new OppUserInfo();
                    oppInfo.openId = getString(userTable, "uid");
                    oppInfo.age = getInt(userTable, "age", 0);
                    oppInfo.dataKey = getString(userTable, "dataKey");
                    oppInfo.dataValue = getString(userTable, "dataValue");
                    oppInfo.level = getInt(userTable, "level", 0);
                    oppInfo.nickname = getString(userTable, "nickName");
                    oppInfo.score = getInt(userTable, "score", 0);
                    oppInfo.sex = getInt(userTable, "sex", 0);
                    responses.addElement(oppInfo);
                    break;

                case 9:
                    PlayerInfo playerInfo = new PlayerInfo();
                    playerInfo.openId = getString(userTable, "uid");
                    playerInfo.age = getInt(userTable, "age", 0);
                    playerInfo.dataKey = getString(userTable, "dataKey");
                    playerInfo.dataValue = getString(userTable, "dataValue");
                    playerInfo.nickname = getString(userTable, "nickName");
                    playerInfo.score = getInt(userTable, "score", 0);
                    playerInfo.sex = getInt(userTable, "sex", 0);
                    playerInfo.time = getInt(userTable, "time", 0);
                    playerInfo.type = getInt(userTable, "iType", 0);
                    responses.addElement(playerInfo);
                    break;

                case 7:
                    UserInfo userInfo = new UserInfo();
                    userInfo.openId = getString(userTable, "uid");
                    userInfo.age = getInt(userTable, "age", 0);
                    userInfo.dataKey = getString(userTable, "dataKey");
                    userInfo.dataValue = getString(userTable, "dataValue");
                    userInfo.honor = getInt(userTable, "honor", 0);
                    userInfo.level = getInt(userTable, "level", 0);
                    userInfo.lost = getInt(userTable, "lost", 0);
                    userInfo.nickname = getString(userTable, "nickName");
                    userInfo.score = getInt(userTable, "score", 0);
                    userInfo.sex = getInt(userTable, "sex", 0);
                    userInfo.status = getInt(userTable, "status", 0);
                    userInfo.win = getInt(userTable, "win", 0);
                    responses.addElement(userInfo);
                    break;

                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                default:
                    break;
                }
                break;

            case 0:
                session.getMainScreen().addText(tables[i]);
                break;

            case 1:
                session.getMainScreen().addInput(tables[i]);
                break;

            case 2:
                session.getMainScreen().addButton(tables[i]);
                break;

            case 3:
                Hashtable settingTable = tables[i];
                // A setting whose name ends with _server also sets HttpRequest.primaryUrl to its
                // value.
                if(getString(settingTable, "name").endsWith("_server"))
                    HttpRequest.primaryUrl = getString(settingTable, "value");
                // Stored under the raw name and value objects; Hashtable.put throws
                // NullPointerException if either is missing.
                session.settings.put(settingTable.get("name"), settingTable.get("value"));
                break;

            case 9:
                Hashtable blankTable = tables[i];
                ClientScreen screen = session.getMainScreen();
                // Advances the next x position by pixel and ends the row once it passes rowRight.
                // For example, nextX 100, pixel 30 and rowRight 120 give 130, which ends the row.
                screen.nextX = getInt(blankTable, "pixel", 0) + screen.nextX;
                if(screen.nextX > screen.rowRight)
                    screen.endRow();
                break;

            case 5:
                Hashtable imageTable = tables[i];
                String data = getString(imageTable, "value");
                if(data.length() > 0)
                    loadImage(data);
                session.getMainScreen().addImage(imageTable);
                break;

            case 10:
                Hashtable redirectTable = tables[i];
                ClientScreen redirectScreen = session.getMainScreen();
                RequestParams redirect = new RequestParams();
                // Builds a secure request from href, with items taken from addField and parameter
                // names from cache. It is recorded as the screen's pending request and sent
                // through the screen's own sender.
                redirect.secure = true;
                redirect.url = getString(redirectTable, "href");
                InputItem items[] = redirectScreen.parseItems(getString(redirectTable, "addField"));
                redirect.parseParamNames(getString(redirectTable, "cache"));
                redirectScreen.pendingRequest = redirect;
                redirectScreen.sender.request(redirect, items);
                session.getMainScreen().showText("\u6B63\u5728\u8FDE\u63A5\u4E2D...\u8BF7\u7A0D\u540E!");
                // Returns at once, so any remaining tables in the batch are skipped, and the
                // end-of-batch endPage and empty-page check do not run.
                return;

            case 8:
                session.getMainScreen().addPartLine(tables[i]);
                break;

            case 7:
                Hashtable resultTable = tables[i];
                int responseId = getInt(resultTable, "id", -1);
                ResponseInfo info;
                try
                {
                    String code = getString(resultTable, "code");
                    String subCode = getString(resultTable, "subCode");
                    String msg = getString(resultTable, "msg");
                    Hashtable fields;
                    // When all three plain attributes are empty, they are read from the packed
                    // value instead.
                    if(code.length() == 0 && subCode.length() == 0 && msg.length() == 0)
                    {
                        // Packed fields: a short count, then byte-length keys and short-length values
                        String encoded = getString(resultTable, "value");
                        // Offsets count UTF-8 bytes, so lengths in the packed form are byte
                        // lengths. For example, with count 1, a 4-byte key and a 2-byte value, pos
                        // goes 2, 3, 7, 9, 11.
                        byte bytes[] = encoded.getBytes("UTF-8");
                        short count = PacketSender.readShort(bytes, 0);
                        int pos = 2;
                        // With count 0, fields stays null, and the getInt call on it throws. The
                        // catch then yields code -1, subCode -1 and an empty message.
                        if(count == 0)
                            fields = null;
                        else
                            fields = new Hashtable(count);
                        for(int n = 0; n < count; n++)
                        {
                            // The key length is a signed byte; a length outside the array throws
                            // and is handled by the catch below.
                            int keyLength = bytes[pos++];
                            String key = new String(bytes, pos, keyLength, "UTF-8");
                            pos += keyLength;
                            int valueLength = PacketSender.readShort(bytes, pos);
                            pos += 2;
                            String fieldValue = new String(bytes, pos, valueLength, "UTF-8");
                            pos += valueLength;
                            fields.put(key, fieldValue);
                        }

                    } else
                    {
                        fields = new Hashtable(3);
                        fields.put("code", code);
                        fields.put("subCode", subCode);
                        fields.put("msg", msg);
                    }
                    info = new ResponseInfo(getInt(fields, "code", -1), getInt(fields, "subCode", -1), getString(fields, "msg"));
                }
                catch(Exception exception)
                {
                    // Any parse failure yields code -1, subCode -1 and an empty message, and
                    // processing continues with that result.
                    exception.printStackTrace();
                    info = new ResponseInfo(-1, -1, "");
                }
                switch(responseId)
                {
                // For id 1, code 1 moves the screen to state 1 if needed and shows the message
                // there. Code 2 refreshes the session state and shows the message as state 2.
                // Other codes do nothing here.
                case 1:
                    switch(info.getCode())
                    {
                    case 1:
                        if(session.getCurrentScreen().pageState != 1)
                            session.getCurrentScreen().onCommand(1);
                        session.getCurrentScreen().onMessage(1, info.getMessage());
                        break;

                    case 2:
                        session.refreshState();
                        session.getCurrentScreen().onMessage(2, info.getMessage());
                        break;
                    }
                    break;

                case 2:
                    switch(info.getCode())
                    {
                    case 0:
                        // Cycles the stored _vertifyValue counter: it counts up and wraps to 0
                        // once it equals _vCInterval, so an interval of 3 gives 0, 1, 2, 3, 0.
                        // Both settings must hold integer strings, since parseInt here sits
                        // outside the try.
                        int verifyValue = Integer.parseInt((String)session.settings.get("_vertifyValue"));
                        if(verifyValue == Integer.parseInt((String)session.settings.get("_vCInterval")))
                            verifyValue = 0;
                        else
                            verifyValue++;
                        session.settings.put("_vertifyValue", String.valueOf(verifyValue));
                        session.getCurrentScreen().onPrimaryAction();
                        break;

                    case 1:
                        session.getCurrentScreen().onMessage(5, info.getMessage());
                        session.getCurrentScreen().onCommand(5);
                        break;
                    }
                    break;

                // Other ids run the current screen's primary action and put the session canvas
                // back on the display. When no screen is shown, the sender is stopped instead.
                default:
                    if(MBoxCore.screenShown)
                    {
                        session.getCurrentScreen().onPrimaryAction();
                        if(session.canvas != null)
                            session.display.setCurrent(session.canvas);
                    } else
                    {
                        connector.stop();
                    }
                    break;
                }
                // handleResponse runs before the listener, so getSelfUser, getOppUser, getPlayers
                // and getLastMessage already reflect this result inside onResponse. listener must
                // be set by the time a result table arrives.
                handleResponse(responseId, info);
                listener.onResponse(responseId, info);
                break;

            case 4:
                session.getMainScreen().endRow();
                break;
            }
        }

        if(MBoxCore.screenShown)
        {
            if(session.getCurrentScreen().returnsToHost)
                session.getMainScreen().endPage();
            // A main page that is still empty after the batch is given a fixed notice text.
            if(session.getMainScreen().items.size() == 0)
                session.getMainScreen().showText("\u7F51\u7EDC\u8FDE\u63A5\u7E41\u5FD9, \u8BF7\u7A0D\u540E\u518D\u8BD5!");
        }
    }

    /**
     * For code 18 only, the setting stored under the user's own uid value is also sent, keyed by
     * that uid. Unlike sendRequest, this method does not check for an empty url.
     */
    public final void sendRequestByCode(int code)
    {
        RequestParams request = new RequestParams();
        applyRequestPath(request, code);
        request.params = new Hashtable();
        String uid = (String)session.settings.get("_uid");
        if(code == 18 && uid != null)
        {
            String stored = (String)session.settings.get(uid);
            if(stored != null)
                request.params.put(uid, stored);
        }
        addAuthParams(request);
        connector.request(request, null);
    }

    /**
     * Types other than 1 and 2 send nothing. The stored _pwd is added, or "" if absent, along with
     * the amount and goods details. goodsId, goodsName and extInfo must be non-null, because
     * Hashtable rejects null values.
     */
    protected final void sendPayment(int type, int amount, String goodsId, String goodsName, String extInfo)
    {
        if(type == 1 || type == 2)
        {
            RequestParams request = new RequestParams();
            applyRequestPath(request, type);
            request.params = new Hashtable();
            addAuthParams(request);
            String pwd = (String)session.settings.get("_pwd");
            if(pwd == null)
                request.params.put("_pwd", "");
            else
                request.params.put("_pwd", pwd);
            request.params.put("_amount", String.valueOf(amount));
            request.params.put("_goodsId", goodsId);
            request.params.put("_goodsName", goodsName);
            request.params.put("_extInfo", extInfo);
            connector.request(request, null);
        }
    }

    /**
     * Numbers are sent as decimal strings. oppUin, dataKey, dataValue and extInfo must be
     * non-null, because Hashtable.put rejects null values.
     */
    protected final void sendUploadData(int score, String oppUin, int oppScore, int winner, String dataKey, String dataValue, String extInfo)
    {
        RequestParams request = new RequestParams();
        applyRequestPath(request, 2100);
        request.params = new Hashtable();
        addAuthParams(request);
        request.params.put("_score", String.valueOf(score));
        request.params.put("_oppUin", oppUin);
        request.params.put("_oppScore", String.valueOf(oppScore));
        request.params.put("_winner", String.valueOf(winner));
        request.params.put("_dataKey", dataKey);
        request.params.put("_dataValue", dataValue);
        request.params.put("_extInfo", extInfo);
        connector.request(request, null);
    }

    /**
     * Marks data as received and drops the records gathered for this batch. selfUser, oppUser and
     * players keep their values until clearUsers or the next matching result.
     */
    public final void endResponses(Hashtable tables[])
    {
        dataReceived = true;
        responses.removeAllElements();
        if(MBoxCore.screenShown && session.getCurrentScreen().returnsToHost)
            session.getMainScreen().applyResponses(tables);
    }

    public final String getLastMessage()
    {
        return lastMessage;
    }

    public final void clearUsers()
    {
        selfUser = null;
        oppUser = null;
        players.removeAllElements();
    }

    /**
     * Sends the opponent id, the opponent score as a decimal string and the data key, with the
     * auth parameters.
     */
    protected final void sendJoinChallenge(String oppUin, String dataKey, int oppScore)
    {
        RequestParams request = new RequestParams();
        applyRequestPath(request, 1509);
        request.params = new Hashtable();
        addAuthParams(request);
        request.params.put("_oppUin", oppUin);
        request.params.put("_oppScore", String.valueOf(oppScore));
        request.params.put("_dataKey", dataKey);
        connector.request(request, null);
    }

    public final void startRequests()
    {
        connector.start();
    }

    public final void cancelRequests()
    {
        connector.cancelAll();
    }

    /**
     * Starts a loading cycle: state 1 enables updateProgress, and the counters and received flag
     * are zeroed.
     */
    public final void reset()
    {
        state = 1;
        progress = 0;
        tickCounter = 0;
        dataReceived = false;
        idleTicks = 0;
    }

    /**
     * Meant to be called once per tick. While waiting, progress creeps up and the 301st waiting
     * call cancels requests and shows a timeout message. Once data arrives, each call adds 15,
     * capped at 100, and reaching 100 drops state to 0. For example, starting from 40, four calls
     * give 55, 70, 85, 100.
     */
    public final void updateProgress()
    {
        if(state != 1)
            return;
        if(dataReceived)
        {
            progress += 15;
            if(progress > 100)
                progress = 100;
            if(progress == 100)
                state = 0;
            return;
        }
        // Because of the post-increment, the first call already steps, then every eighth call
        // after it, and only while progress is below 40.
        if(progress < 40 && tickCounter++ % 8 == 0)
            progress++;
        if(++idleTicks > 300)
        {
            connector.cancelAll();
            // displayMessage also sets dataReceived, but setting state to 0 next stops any further
            // updates.
            displayMessage("\u8FDE\u63A5\u8D85\u65F6, \u8BF7\u91CD\u8BD5!");
            state = 0;
        }
    }

    public final UserInfo getSelfUser()
    {
        return selfUser;
    }

    public final OppUserInfo getOppUser()
    {
        return oppUser;
    }

    /**
     * Returns a new array of the current players, empty rather than null when there are none; the
     * PlayerInfo objects inside are shared.
     */
    public final PlayerInfo[] getPlayers()
    {
        PlayerInfo result[] = new PlayerInfo[players.size()];
        if(players.size() > 0)
            players.copyInto(result);
        return result;
    }

    /**
     * Types 0 to 4 map to codes 1504 to 1508. Any other type gives a code applyRequestPath does
     * not know, so url stays as RequestParams set it.
     */
    protected final void sendFeedRequest(int type, int size, int withDataValue)
    {
        RequestParams request = new RequestParams();
        applyRequestPath(request, 1504 + type);
        request.params = new Hashtable();
        addAuthParams(request);
        request.params.put("_size", String.valueOf(size));
        request.params.put("_withDataValue", String.valueOf(withDataValue));
        connector.request(request, null);
    }

    public final void stopRequests()
    {
        connector.stop();
    }
    /**
     * 1 while a load is running and updateProgress is active; 0 once it has finished or timed out.
     */
    public int state;
    public int progress;
    /**
     * Counts updateProgress calls made without data; more than 300 triggers the timeout.
     */
    private int idleTicks;
    /**
     * Records built from user tables in the current batch; cleared by endResponses.
     */
    private Vector responses;
    PacketSender connector;
    private MBoxCore session;
    private int tickCounter;
    public boolean dataReceived;
    private UserInfo selfUser;
    private OppUserInfo oppUser;
    private Vector players;
    private String lastMessage;
    /**
     * Receives each result after handleResponse has run; it is not assigned in this class.
     */
    InfoListener listener;
}
