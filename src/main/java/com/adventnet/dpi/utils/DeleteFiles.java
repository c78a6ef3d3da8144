/*
 * Deletes the plain files directly inside one directory, skipping subfolders, and logs each
 * success or failure; deleteExcept spares the file whose name equals the given one. Neither method
 * throws: if the directory is missing, listFiles returns null and the resulting exception is
 * caught and logged.
 */
package com.adventnet.dpi.utils;

import com.adventnet.nfg.utils.NFGLogger;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeleteFiles{
     private String delPath;
     private static final Logger LOGGER=Logger.getLogger(NFGLogger.class.getName());
     /**
      * dst is the directory to empty.
      */
     public DeleteFiles(String dst) {
       delPath = dst;
     }
     public void deleteNow() {
         LOGGER.info("deleting the files Zipped:.....");
         try{
               File direc=new File(delPath);
               File[] files = direc.listFiles(); 
               for (int i = 0; i < files.length; i++){
                   if (files[i].isFile()){ 
                       // A failed delete is only logged, and the loop moves on to the next file.
                       boolean deleted = files[i].delete();
                       if(deleted)
                       {
                           LOGGER.log(Level.INFO, "deleting the file ..:{0}", files[i].getName());
                       }else{
                           LOGGER.log(Level.INFO, "error in deleting the file..{0}", files[i].getName());
                       }
                   }

               }
         }catch(Exception e){
             LOGGER.log(Level.INFO, "error occurred while deleting:{0}", e);
         }
     }
     
     public void deleteExcept(String except) {
         LOGGER.info("deleting the files Zipped:.....");
         try{
               File direc=new File(delPath);
               File[] files = direc.listFiles();
               for (int i = 0; i < files.length; i++){
                   // The match is on the bare name and is case-sensitive, so except must not
                   // include a path.
                   if (files[i].isFile() && !files[i].getName().equals(except)){ 
                       boolean deleted = files[i].delete();
                       if(deleted)
                       {
                           LOGGER.log(Level.INFO, "deleting the file ..:{0}", files[i].getName());
                       }else{
                           LOGGER.log(Level.INFO, "error in deleting the file..{0}", files[i].getName());
                       }
                   }

               }
         }catch(Exception e){
             LOGGER.log(Level.INFO, "error occurred while deleting:{0}", e);
         }
     }
 }
