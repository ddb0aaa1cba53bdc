/*
 * Finds a bean by name in a named application's Spring context, obtained through AppManager. It
 * then either casts the bean to ICallService or calls one of its methods by reflection. The two
 * invoke overloads differ only in how the Method is found. One takes explicit parameter types. The
 * other derives the types from the arguments' runtime classes and, if getMethod fails, falls back
 * to a search of declared methods by name and argument count.
 */
package com.solrifen.emap.base.util.invoke;

import com.solrifen.emap.base.util.LogUtil;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.core.AppManager;

import java.lang.reflect.Method;

import org.slf4j.Logger;

/**
 * 服务间调用工具类
 *
 */
public class CallServiceUtil {
	private static final Logger LOGGER = LogUtil.getOnlineLog();
	
	private CallServiceUtil(){
		
	}
	
	public static ICallService getICallService(String appName,String beanName) throws Exception{
		IEmapApp emapApp = AppManager.getInstance().getApp(appName);
		return (ICallService)emapApp.getSpring().getBean(beanName);//从应用的spring上下文中取名称为beanName的ICallService实例
	}
	
	public static Object invoke(String appName,String beanName,String methodName,Class[] type,Object[] args) throws Exception{
		IEmapApp emapApp = AppManager.getInstance().getApp(appName);
		Object obj = emapApp.getSpring().getBean(beanName);
		Class cls = obj.getClass();
		Method m = cls.getMethod(methodName, type);
		return m.invoke(obj, args);
	}
	
	public static Object invoke(String appName,String beanName,String methodName,Object... args) throws Exception{
		IEmapApp emapApp = AppManager.getInstance().getApp(appName);
		Object obj = emapApp.getSpring().getBean(beanName);
		Class cls = obj.getClass();
		Method m = null;
		if(args.length<1){
			m = cls.getMethod(methodName);
		}else{
			Class[] clazz = new Class[args.length];
			for(int i=0,len=args.length;i<len;i++){
				// A null argument throws NullPointerException here. Runtime classes such as
				// Integer do not match primitive parameters such as int, so getMethod fails for
				// them and the lookup moves to the fallback search below.
				clazz[i]=args[i].getClass();
			}
			
			// 先查找公共的方法
			try{
				m = cls.getMethod(methodName, clazz);
			}catch(Exception e){
				LOGGER.error("invoke", e);
			}			
			if(m == null){
				//按名称和参数个数查找类中声明的方法
				Method[] methods = cls.getDeclaredMethods();
				for(Method m2:methods){
					if(m2.getName().equals(methodName)){
						if(m2.getParameterTypes().length == args.length){
							m = m2;
							break;
						}
					}
				}
			}	
		}
		return m.invoke(obj, args);
	}
}
