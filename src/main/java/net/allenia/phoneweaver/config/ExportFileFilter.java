package net.allenia.phoneweaver.config;

import java.io.File;
import java.io.FilenameFilter;

/**
 * The backup files of the app's folder: everything but the logs that share it.
 */
class ExportFileFilter implements FilenameFilter
{
   final Backup activity;

   ExportFileFilter( Backup b ) {
      this.activity = b;
   }

   public boolean accept(File dir, String name) {
      return !name.endsWith( ".log" ) && new File( dir, name ).isFile();
   }
}
