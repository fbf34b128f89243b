/*
 * Output holder for a single signature algorithm, filled by the callee.
 */
package cn.telvotec.defines;

public class SignAlgInfo {
    public SignAlg alg;
}
