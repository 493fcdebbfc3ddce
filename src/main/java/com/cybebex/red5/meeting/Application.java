/*
 * Runs a Red5 meeting application that tracks who is online, tells every client when someone joins
 * or leaves, relays calls between clients and records published streams. On connect, the first
 * three connection parameters are stored as client attributes: login user ID, employee ID and save
 * file name. Those attributes later fill participant entries and pick the stream to record. Joins
 * and leaves update the shared static participant list under its own lock, then call
 * onLineStateNotify on every client in the scope saved by appStart. Recording saves the stream
 * published under the user's login ID into a date folder and reports started, stopped or failed to
 * the calling connection.
 */
package com.cybebex.red5.meeting;

import com.cybebex.red5.util.AppUtil;
import com.cybebex.red5.util.CallFromClientBack;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.red5.logging.Red5LoggerFactory;
import org.red5.server.adapter.ApplicationAdapter;
import org.red5.server.api.IClient;
import org.red5.server.api.IConnection;
import org.red5.server.api.IScope;
import org.red5.server.api.service.ServiceUtils;
import org.red5.server.api.stream.IServerStream;
import org.red5.server.api.stream.IStreamCapableConnection;
import org.red5.server.stream.ClientBroadcastStream;
import org.slf4j.Logger;

public class Application extends ApplicationAdapter {
    private static Logger logger = Red5LoggerFactory.getLogger(Application.class, "meeting");
    /**
     * Set in appStart and used as the target for the join/leave broadcast and callFromClient, so
     * those calls depend on appStart having run first.
     */
    private IScope scope;
    private IServerStream serverStream;

    public Application() {
        logger.info("meeting created");
        System.out.println("meeting created");
    }

    @Override
    public boolean appStart(IScope scope) {
        logger.info("meeting appStart");
        System.out.println("meeting appStart");
        this.scope = scope;
        return true;
    }

    @Override
    public void appStop(IScope scope) {
        logger.info("meeting appStop");
        System.out.println("meeting appStop");
    }

    @Override
    public boolean appConnect(IConnection conn, Object[] params) {
        logger.info("meeting appConnect");
        // Expects params to hold at least three String values in this order: login user ID,
        // employee ID, save file name.
        conn.getClient().setAttribute("loginUserID", (String) params[0]);
        conn.getClient().setAttribute("empID", (String) params[1]);
        conn.getClient().setAttribute("streamSaveFileName", (String) params[2]);
        measureBandwidth(conn);
        if (conn instanceof IStreamCapableConnection) {
            IStreamCapableConnection streamConn = (IStreamCapableConnection) conn;
        }
        return super.appConnect(conn, params);
    }

    @Override
    public void appDisconnect(IConnection conn) {
        logger.info("meeting appDisconnect");
        //close any initiated stream
        if (this.scope == conn.getScope()) {
            if (this.serverStream != null) {
                this.serverStream.close();
            }
        }
        super.appDisconnect(conn);
    }

    @Override
    public boolean appJoin(IClient client, IScope scope) {
        // State 1 means join; updateParticipant always returns true, so no join is refused here.
        return updateParticipant(1, client, scope);
    }

    @Override
    public void appLeave(IClient client, IScope scope) {
        updateParticipant(0, client, scope);
    }

    /**
     * Static, so it is shared across instances; each entry is a map with keys ID, loginUserID and
     * empID, and every access locks on the list itself.
     */
    public static List participants = new ArrayList();  //在线参与者列表

    /**
     *客户连入的更新
     * @param state          0:离开，1：连入
     * @param client          客户端
     * @param scope
     * @return always true
     */
    private boolean updateParticipant(int state, IClient client, IScope scope) {
        String sbc = "";
        Map tmpMap = new HashMap();
        String id = client.getId();
        String name = (String)client.getAttribute("loginUserID");
        String empId = (String)client.getAttribute("empID");

        if (state == 1) {                                                                 //用户登陆通知
            tmpMap.put("ID", id);
            tmpMap.put("loginUserID", client.getAttribute("loginUserID"));
            tmpMap.put("empID", client.getAttribute("empID"));
            synchronized (participants) {
                participants.add(tmpMap);
            }
            sbc = id + ":" + name + "加入会议！";
            System.out.print(sbc);
        }
        if (state == 0) {                                                                   //用户离开通知
            synchronized (participants) {
                // Only the first entry with a matching ID is removed; the break also stops the
                // loop before the index shift caused by remove matters.
                for (int i = 0; i < participants.size(); ++i) {        //扫描参与者数组
                    if (((Map) participants.get(i)).get("ID").equals(id)) {
                        participants.remove(i);
                        break;
                    }
                }
            }
            sbc = id + ":" + name + "离开会议！";
            System.out.print(sbc);
        }
        // Sent for both join and leave, as {state, client id, login name, employee ID}; for
        // example, client 7 joining as u1 sends {1, "7", "u1", empId}.
        AppUtil.callAllClientMethod(this.scope, "onLineStateNotify", new Object[]{state, id, name, empId});
        return true;
    }

    /**
     * 客户端调用方法
     * @param callId
     * @param userId
     * @param content
     */
    public void callFromClient(String callId,String userId, String content){
        System.out.print("\ncallFromClient被调用\n");
        // Forwards the same three values to the client whose ID is userId; the client's reply goes
        // to CallFromClientBack.
        AppUtil.callOneClientMethod(scope, userId, "callFromClient", new Object[]{callId, userId, content}, new CallFromClientBack());
    }

    public void startRecordingStream(IConnection conn){
        String sID = conn.getClient().getId();
        IClient client = conn.getClient();
        String userID = client.getAttribute("loginUserID").toString();
        System.out.print("userID："+userID);
        String streamSaveFileName = client.getAttribute("streamSaveFileName").toString();
        System.out.print("streamSaveFileName："+streamSaveFileName);

        // Rejects the name before any path is built: "a/../b" splits into a, .., b and fails,
        // while "a/b" passes.
        if (!isRelativeItemName(streamSaveFileName)) {
            ServiceUtils.invokeOnConnection(conn, "recordingFailed", new Object[]{sID});
            return;
        }
        String itemName = streamSaveFileName;
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");    //点播文件路径
        String dateFilePath = sf.format(new Date());    //点播文件路径
        // For example, save name rec1 becomes the current date in yyyy-MM-dd form, then "/rec1".
        itemName =  dateFilePath + "/" + itemName;
        System.out.print("保存视频文件："+itemName);
        ClientBroadcastStream bs;
        try{
            // Looks the stream up by login user ID, so the client must publish under that name; a
            // failed cast or a null stream throws and ends in recordingFailed.
            bs = (ClientBroadcastStream) getBroadcastStream(conn.getScope(), userID);
            bs.saveAs(itemName, true);

            System.out.println("开始录制");
            ServiceUtils.invokeOnConnection(conn, "recordingStarted", new Object[]{sID});
        }catch (Exception ex){
            ServiceUtils.invokeOnConnection(conn, "recordingFailed", new Object[]{sID});
        }
    }

    /**
     * Splits on both forward and back slashes and trims each segment, so " .. " counts as a parent
     * reference; null is rejected.
     */
    private static boolean isRelativeItemName(String name) {
        if (name == null) {
            return false;
        }
        for (String part : name.split("[/\\\\]")) {
            if (part.trim().equals("..")) {
                return false;
            }
        }
        return true;
    }

    public void stopRecordingStream(IConnection conn){
        String sID = conn.getClient().getId();
        IClient client = conn.getClient();
        String userID = client.getAttribute("loginUserID").toString();
        // Unlike startRecordingStream there is no try block here, so any exception goes to the
        // caller and recordingStopped is not sent.
        ClientBroadcastStream bs = (ClientBroadcastStream) getBroadcastStream(conn.getScope(), userID);
        bs.stopRecording();
        System.out.println("停止录制");
        ServiceUtils.invokeOnConnection(conn, "recordingStopped", new Object[]{sID});
    }
}
