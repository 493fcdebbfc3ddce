/*
 * Keeps a context-wide map from user id to user name of logged-in users, updated as instances are
 * bound into or unbound from an HTTP session. The map lives in the ServletContext attribute
 * "onlineUserList" and is created on the first bind. Both callbacks lock on the class so that
 * concurrent logins and logouts do not interleave their updates.
 */
package com.cybebex.core;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * 在线用户类，维护在线用户session数据
 *
 */
public class OnLineUser implements HttpSessionBindingListener{
    /**
     * 用户id
     */
    private String userId;
    /**
     * 用户姓名
     */
    private String userName;
    
    public OnLineUser(String userId, String userName){
        this.userId=userId;
        this.userName=userName;
    }
    /**
     * When the same userId is bound in two sessions, the map keeps one entry, and unbinding either
     * session removes it.
     */
    public void valueBound(HttpSessionBindingEvent event) {
        ServletContext context=event.getSession().getServletContext();
        //同时登录的用户共用此map，存取须同步
        synchronized (OnLineUser.class) {
            //获取存储在线用户的map容器，初始化
            Map onlineUserList=(Map)context.getAttribute("onlineUserList");
            if(onlineUserList==null){
                onlineUserList=new HashMap();
                context.setAttribute("onlineUserList",onlineUserList);
            }
            //如果用户已存在，则替换
            onlineUserList.put(this.userId, this.userName);
            System.out.print("用户："+this.userName+"登录了！");
            System.out.print("当前用户数："+onlineUserList.size()+"位");
        }
    }
    public void valueUnbound(HttpSessionBindingEvent event) {
        ServletContext context=event.getSession().getServletContext();
        // Expects valueBound to have created the map already; the entry is removed by id alone.
        synchronized (OnLineUser.class) {
            //获取存储在线用户的map容器
            Map onlineUserList=(Map)context.getAttribute("onlineUserList");
            //将此用户从列表中移除
            onlineUserList.remove(this.userId);
            System.out.print("用户："+this.userName+"退出了！");
            System.out.print("当前用户数："+onlineUserList.size()+"位");
        }
    }
    
    public String getUserId() {
        return userId;
    }
    public void setUserId(String userId) {
        this.userId = userId;
    }
    public String getUserName() {
        return userName;
    }
    public void setUserName(String userName) {
        this.userName = userName;
    }
    
}
