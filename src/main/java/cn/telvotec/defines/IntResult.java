/*
 * Output holder for one integer result, filled in by the callee.
 */
package cn.telvotec.defines;

public class IntResult {
    public int result;
}
