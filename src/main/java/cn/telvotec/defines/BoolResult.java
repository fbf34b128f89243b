/*
 * Output holder for one boolean result, filled in by the callee.
 */
package cn.telvotec.defines;

public class BoolResult {
    public boolean result;
}
