package com.solrifen.emap.biz.task;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 定时任务的配置, 用在IEmapTask实现类的无参方法上.
 * cron与methodCron只能设置其中的一个.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TaskScheduled {

   /**
    * 任务执行时间的cron表达式.
    */
   String cron() default "";

   /**
    * 返回cron表达式的方法名(无参的public方法).
    */
   String methodCron() default "";

   /**
    * 在集群环境下是否只在一个节点上执行.
    */
   boolean cluster() default true;

}
