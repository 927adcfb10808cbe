/*
 * Process-wide holder, reached through instance(), of a single Dao built with this factory and a
 * single ServerClock. reset clears the Dao and then the application's HTTP layer.
 */
package com.teltetro.android.dao;

import com.teltetro.android.player.TeltetroApplication;

public final class DaoFactory {
  

  public static final String ENCODING = "UTF-8";
  public static final int BUFFER_SIZE = 8192;
  
  public static final boolean debugHTTP = false;
  
  
  private static final DaoFactory SINGLETON = new DaoFactory();
  
  public static DaoFactory instance() {
    return SINGLETON;
  }
  
  private final Dao dao = new Dao(this);

  private final ServerClock serverClock = new ServerClock();


  private DaoFactory() {
  }

  public Dao getDao() {
    return dao;
  }

  public ServerClock getServerClock() {
    return serverClock;
  }

  public void reset() {
    dao.reset();
    TeltetroApplication.getHttp().resetHttp();
  }
}
