/*
 * Reads and writes the Windows registry by running the reg command-line program and scanning its
 * standard output. The constructor probes once whether reg can be started, and get, getSubkeys and
 * put return null or do nothing when that probe failed, while keyExists runs without checking it.
 * Data is cut out of reg's text lines by trimResult, which takes what follows a REG_SZ or
 * REG_DWORD type token.
 */
package com.t4l.util.win32.registry;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Vector;

public class DefaultRegTool implements RegTool {

  /**
   * Set by the constructor from test() and read through isAvailable().
   */
  boolean isAvailable = false;
  private final String REGSTR_TOKEN = "REG_SZ";
  private final String REGDWORD_TOKEN = "REG_DWORD";

  public DefaultRegTool() {
    isAvailable = test();
  }

  /**
   * Counts reg as available when it starts without an exception; the output is read to the end
   * only to drain it, and neither its content nor the exit code is checked.
   */
  private boolean test() {
    try {
      String[] cmd = new String[] { "reg" };
      Process process = Runtime.getRuntime().exec(cmd);
      BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
      String line;
      while ((line = input.readLine()) != null) {
      }
      input.close();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public String get(String root, String path, String value) throws Exception {
    if (!isAvailable())
      return null;
    String[] cmd =
        new String[] { "reg", "query", "\"" + root + "\\" + path + "\"", "/v", value };
    Process process = Runtime.getRuntime().exec(cmd);
    BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
    String line;
    StringBuffer sb = new StringBuffer();
    // Matching is case-insensitive on the start of each trimmed line, so for value "version" the
    // line "    Version    REG_SZ    3.0" is kept and trimResult yields "3.0".
    String lv = value.toLowerCase();
    while ((line = input.readLine()) != null) {
      String l = line.trim().toLowerCase();
      if (l.startsWith(lv)) {
        sb.append(line + "\n");
      }
    }
    input.close();
    return trimResult(sb.toString());
  }

  public String[] getSubkeys(String root, String path) {
    if (!isAvailable())
      return null;
    try {
      String[] cmd = new String[] { "reg", "query",
          "\"" + root + "\\" + path + "\"" };
      Process process = Runtime.getRuntime().exec(cmd);
      BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
      String line;
      Vector result = new Vector();
      // Each output line carrying a REG_SZ or REG_DWORD token contributes its data part; lines
      // without a token are dropped.
      while ((line = input.readLine()) != null) {
        String l = trimResult(line);
        if (l != null) {
          result.add(l);
        }
      }
      input.close();
      return (String[]) result.toArray(new String[result.size()]);
    } catch (Exception e) {
      return null;
    }
  }

  public void put(String root, String path, String value,
      String string_value) throws Exception {
    if (!isAvailable())
      return;
    String[] cmd = new String[] { "reg", "add",
        "\"" + root + "\\" + path + "\"",
        "/v",
        "\"" + value + "\"",
        "/t",
        REGSTR_TOKEN,
        "/d",
        "\"" + string_value + "\"",
        "/f"
    };
    // The process is started and not waited on; its output is not read and no result or error
    // comes back.
    Process process = Runtime.getRuntime().exec(cmd);
  }

  public boolean isAvailable() {
    return isAvailable;
  }

  //returns the data following a REG_SZ or REG_DWORD type token, or null
  private String trimResult(String result) {
    // REG_SZ is looked for first; for a DWORD line such as "~MHz    REG_DWORD    0x960" the result
    // is "0x960", still in hex form.
    int p = result.indexOf(REGSTR_TOKEN);
    if (p > -1) {
      p += REGSTR_TOKEN.length();
    } else {
      p = result.indexOf(REGDWORD_TOKEN);
      if (p > -1) {
        p += REGDWORD_TOKEN.length();
      }
    }
    if (p > -1) {
      result = result.substring(p);
      // Only the first line after the token is kept, so when several lines matched, the earliest
      // one wins.
      int lf = result.indexOf("\n");
      if (lf > -1) {
        result = result.substring(0, lf);
      }
      return result.trim();
    }
    return null;
  }

  public boolean keyExists(String root, String path) throws Exception {
    boolean result = true;
    String[] cmd = new String[] { "reg", "query",
        "\"" + root + "\\" + path + "\"" };
    Process process = Runtime.getRuntime().exec(cmd);
    BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
    String line;
    while ((line = input.readLine()) != null) {
      String l = line.trim().toLowerCase();
      // Any output line beginning with "error", in any case, marks the key as missing; otherwise
      // it is taken to exist.
      if (l.startsWith("error")) {
        result = false;
      }
    }
    input.close();
    return result;
  }
}
