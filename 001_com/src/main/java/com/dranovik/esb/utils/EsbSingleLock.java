package com.dranovik.esb.utils;

import com.dranovik.esb.constants.ReturnCode;
import com.dranovik.esb.logging.LoggerProxy;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class EsbSingleLock {

  /**
   * make single instance application
   */
  public static boolean makeSingle(String endpoint,String serviceType,String operateType) {
    try {
      File sf = new File(System.getProperty("user.home") + "/esb_single_"
          + endpoint.toLowerCase() + "_" +
          serviceType.toLowerCase() + "_" +
          operateType.toLowerCase() + ".lock");
      LoggerProxy.info("esb sdk single lock path: " + sf.getAbsolutePath());

      sf.deleteOnExit();
      sf.createNewFile();
      RandomAccessFile raf = new RandomAccessFile(sf, "rw");
      FileChannel channel = raf.getChannel();
      FileLock lock = channel.tryLock();

      if (lock == null) {
        LoggerProxy.error(ReturnCode.LOGIN_FAILED, "An  esb sdk instance of the application is running! ");
        throw new Error("An instance of the application is running.");
      }
      return true;
    } catch (Exception e) {
      LoggerProxy.error(ReturnCode.LOGIN_FAILED, "Failed to set esb sdk single lock! error: {}", e.getMessage(), e);
      return false;
    }
  }
}
