/*
 * Resolves the native window handle of an AWT container on Windows. getWindowHandler rejects
 * containers that are not showing and platforms other than Windows. Otherwise it walks up from a
 * lightweight component to its nearest heavyweight ancestor, loads the native library and asks the
 * native getWin32Hwnd for that ancestor's handle.
 */
package org.renveno.platform;

import java.awt.Container;

import org.renveno.BaseException;
import org.renveno.data.IOTools;

public class win32
   {
       public static native int     //return value contains HWND
       getWin32Hwnd(Container window);

       public static int
       getWindowHandler(Container window) throws BaseException
          {
            if (!window.isShowing())
                {
                  throw new BaseException("Window is not visible");
                }
             switch (PlatformTools.getPlatform())
                {
                  case windows:
                         // Lightweight components have no native window of their own, so the loop
                         // climbs parents until a heavyweight one is found; any visited ancestor
                         // named "mainFrame" aborts with an exception instead.
                         while (window.isLightweight())
                              {
                                  window = window.getParent();
                                  if (window.getName() != null &&
                                          window.getName().equals("mainFrame"))
                                  {
                                      throw new BaseException(
                                          "Window must be included in a heavyweigt control");
                                  }
                              }
                         // The library must be loaded before the native method is called; its path
                         // is resolved through IOTools.
                         System.load(IOTools.getFullFileName("JLib-win32.dll"));
                            {
                                int hwnd = getWin32Hwnd(window);
                                return(hwnd);
                            }

                  default:
                         throw new BaseException("Operation not supported in the platform: " +
                            PlatformTools.getPlatform().toString());
                }
          }
   }
