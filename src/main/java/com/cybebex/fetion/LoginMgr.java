/*
 * Logs one user in to the Fetion service in steps and keeps the resulting socket client. login
 * posts the mobile number to the system-config URL, signs in over HTTP with the mobile number and
 * password, then opens the SIP-C socket with the first register message. getNonce stores the nonce
 * from a server response, and sipCSingInStep2 uses it to build a digest and send the second
 * register message on the same client. reLogin repeats only the sign-in and socket steps, reusing
 * the system config from the first login.
 */
package com.cybebex.fetion;

import com.cybebex.fetion.CommUtil.Fetion2008Template;
import com.cybebex.fetion.CommUtil.FetionUtil;
import com.cybebex.fetion.CommUtil.HttpHelper;
import com.cybebex.fetion.core.User;
import com.cybebex.util.EncryUtil;
import com.cybebex.util.JMethodMsgToFlex;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.mina.core.session.IoSession;

public class LoginMgr {

    public User user;
    public String nonce = "";
    public MinaFetionClient client = null;
    private static final String SYSTEM_CONFIG_URL = "http://nav.fetion.com.cn/nav/getsystemconfig.aspx";
    private String cnonce = "";
    public Boolean connected = true;
    public IoSession session = null;

    public LoginMgr(User user) {
        //初始化user
        this.user = user;

    }

    public void login() throws IOException {
        System.err.println("开始登录......");
        JMethodMsgToFlex.getJMethodMsg("FetionSvrMsg", "开始登录......");
        // The order matters: signIn reads sipSysConfig, set here, and fetchNonce reads the SIP
        // proxy and the port info that signIn sets.
        fetchSystemConfig(String.valueOf(this.user.mobileNo));
        signIn(String.valueOf(this.user.mobileNo));
        startRegister();

    }

    public void reLogin() throws IOException {
        System.err.println("网络断开，开始重新登录......");
        signIn(String.valueOf(this.user.mobileNo));
        startRegister();

    }
    /**
     * Blocks the caller, retrying every 60 seconds with no limit until a relogin throws nothing.
     */
    public void reLoginUntilComplete(){
        while(true) {
            try {
                reLogin();
                break;
            } catch (Exception e) {
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    private void fetchSystemConfig(String mobileNo) throws IOException {
        String result = HttpHelper.post(LoginMgr.SYSTEM_CONFIG_URL, Fetion2008Template.getSystemConfigPostData(mobileNo));
        if (result.isEmpty()) {
            return;
        }
        this.user.CreateSipSysConfig(result);
    }

    private void signIn(String mobileNo) throws IOException {
        System.out.println("ssiAppSignIn为:" + this.user.sipSysConfig.ssiAppSignIn);
        JMethodMsgToFlex.getJMethodMsg("FetionSvrMsg", "ssiAppSignIn为:" + this.user.sipSysConfig.ssiAppSignIn);
        // The password is URL-encoded as UTF-8 so characters such as & or = cannot break the query
        // string.
        String headUrl = String.format("%s?mobileno=%s&pwd=%s", this.user.sipSysConfig.ssiAppSignIn, mobileNo, java.net.URLEncoder.encode(this.user.password, "UTF-8"));
        String[] result = HttpHelper.get(headUrl, "");
        System.err.println("step1: 获取SSIC成功！");
        JMethodMsgToFlex.getJMethodMsg("FetionSvrMsg", "step1: 获取SSIC成功！");
        this.user.CreatePortInfo(result);
    }

    private void startRegister() {
        fetchNonce();
        System.err.println("step2: 获取nonce成功！");
    }

    private String fetchNonce() {

        String step1Msg = Fetion2008Template.regEsterSIPCStep1(this.user.portInfo.fetionNo);

        String[] hostPort = this.user.sipSysConfig.sipcProxy.split(":");

        // Disposing the old client first stops its keep-alive timer and closes its connection, so
        // a relogin does not leave two sessions open.
        if (client != null) {
            client.dispose(); //释放上次登录的连接器和在线刷新定时器
        }
        client = new MinaFetionClient(hostPort[0], Integer.valueOf(hostPort[1]));
        client.iniSIPSocket(this, FetionUtil.strToIoBuf(step1Msg));

        JMethodMsgToFlex.getJMethodMsg("FetionSvrMsg", "step2: 获取nonce成功！" + this.nonce);
        // Returns the nonce field as it stands when the connect wait ends; only getNonce sets it.
        return this.nonce;

    }

    public void sipCSingInStep2(String responseMsg) {

        if (responseMsg.isEmpty())
            return;
        String response = "";
        try {
            // computeDigest also makes a fresh cnonce, which step2Msg below must carry, so the
            // digest has to be computed first.
            response = this.computeDigest();
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        String step2Msg = Fetion2008Template.regEsterSIPCStep2(this.user.portInfo.fetionNo, response, this.cnonce);
        this.client.sendMessage(FetionUtil.strToIoBuf(step2Msg));
    }

    public String getNonce(String responseMsg) {
        String nonce = "";
        if (responseMsg.indexOf("nonce") == -1) {
            return nonce;
        }
        String tmp = responseMsg.trim();
        // Skips the word nonce plus two more characters, the = and the opening quote; from
        // nonce="A1B2", tmp starts at A1B2" and the text up to the next quote, A1B2, is the nonce.
        tmp = tmp.substring(tmp.indexOf("nonce") + "nonce".length() + 2);
        nonce = tmp.substring(0, tmp.indexOf('\"'));
        this.nonce = nonce;
        return nonce;
    }

    private String computeDigest() throws UnsupportedEncodingException {
        String caStr = "";
        this.cnonce = EncryUtil.MD5Encode(String.valueOf(Math.random()));
        String fetionNo = this.user.portInfo.fetionNo;
        String ha1 = "";
        String ha2 = "";
        String caTemp = "";
        String key = String.format("%s:%s:%s", fetionNo, "fetion.com.cn", this.user.password);
        ha1 = EncryUtil.MD5Encode(key);
        caTemp = String.format("key=MD5(\"%s\")=%s\n", key, ha1);
        // H1 is the hex MD5 of the 16 raw bytes of MD5(key) followed by the text :nonce:cnonce,
        // not of the hex string ha1.
        String h1 = this.md5Concat(key, String.format(":%s:%s", this.nonce, this.cnonce));
        caTemp += String.format("H1=MD5(\"%s\")=%s\n", ha1 + ":" + this.nonce + ":" + this.cnonce, h1);

        String h2 = EncryUtil.MD5Encode(String.format("REGISTER:%s", fetionNo));
        caTemp += String.format("H2=MD5(\"%s\")=%s\n", "REGISTER:" + fetionNo, h2);

        // The response is the MD5 of "H1:nonce:H2", all in hex, where H2 is the MD5 of "REGISTER:"
        // plus the Fetion number.
        String ca = EncryUtil.MD5Encode(String.format("%s:%s:%s", h1, this.nonce, h2));

        caStr = ca;
        return caStr;

    }

    private static String md5Concat(String key, String ha1Str) throws UnsupportedEncodingException {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // digest resets the MessageDigest, so the same instance hashes the merged bytes below from
        // a clean state.
        byte[] ha1bk = md.digest(key.getBytes("utf-8"));
        byte[] ha1Strbk = ha1Str.getBytes("utf-8");
        byte[] mergerByte = new byte[ha1bk.length + ha1Strbk.length];
        for (int i = 0; i < ha1bk.length; i++) {
            mergerByte[i] = ha1bk[i];
        }
        for (int i = 0; i < ha1Strbk.length; i++) {
            mergerByte[ha1bk.length + i] = ha1Strbk[i];
        }
        return EncryUtil.byteArrayToHexString(md.digest(mergerByte));

    }

    public static void main(String[] args) throws IOException {

        // Manual test: logs in with fixed credentials, retrying every 20 seconds, then waits for
        // console input so the process stays up.
        User veiw = new User("13800000000", "<password>");
        LoginMgr loginMgr = new LoginMgr(veiw);
        while (true) {
            try {
                loginMgr.login();
            } catch (Exception e) {
                try {
                    Thread.sleep(20000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                continue;
            }
            break;
        }

        System.in.read();
    }

}
