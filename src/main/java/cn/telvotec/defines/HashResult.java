/*
 * Output holder for a digest and the algorithm that produced it.
 */
package cn.telvotec.defines;

public class HashResult {
    public HashAlg alg;
    public byte[] data;
}
