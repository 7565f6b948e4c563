/*
 * Allows only one SDK instance per endpoint, service type and operation type on a host by holding
 * an exclusive lock on a file for that combination in the user's home directory. The process exits
 * if another process already holds that lock.
 */
package com.dranovik.esb.utils;

import com.dranovik.esb.common.simple.constant.enums.ReturnCode;
import com.dranovik.esb.logging.LoggerProxy;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EsbSingleLock {
    /** 持有已获得的锁，防止被垃圾回收释放 */
    private static final List<FileLock> LOCKS = new CopyOnWriteArrayList<>();

    public static boolean makeSingle(String endpoint, String serviceType, String operateType){
        try{
            File sf = new File(System.getProperty("user.home")+"/esb_single_"+endpoint.toLowerCase()+"_"+serviceType.toLowerCase()+"_"+operateType.toLowerCase()+".lock");
            LoggerProxy.info("esb sdk single lock path: "+sf.getAbsolutePath());
            // The file is scheduled for deletion at normal JVM exit. createNewFile does nothing
            // when the file already exists.
            sf.deleteOnExit();
            sf.createNewFile();
            RandomAccessFile raf = new RandomAccessFile(sf,"rw");
            FileChannel channel = raf.getChannel();
            if (channel!=null) {
                    // tryLock returns null when another process holds the lock. A second attempt
                    // inside this JVM throws instead, reaches the catch, and makes the method
                    // return false.
                    FileLock lock = channel.tryLock();
                    if (lock == null) {
                        LoggerProxy.error(ReturnCode.LOGIN_FAILED, "An  esb sdk instance of the application is running! ");
                        System.exit(-1);
                    }
                    LOCKS.add(lock);
             }
        }catch (Exception e){
            LoggerProxy.warnLocal(ReturnCode.LOGIN_FAILED, "Failed to set esb sdk single lock! error: {}", e.getMessage(), e);
            return false;
        }
        return true;
    }
}
