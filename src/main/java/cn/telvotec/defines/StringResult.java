/*
 * Output holder for one string result, filled in by the callee.
 */
package cn.telvotec.defines;

public class StringResult {
    public String data;
}
