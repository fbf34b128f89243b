/*
 * Output holder for the signature algorithms, filled in by getSignAlgs.
 */
package cn.telvotec.defines;

import java.util.List;

public class SignAlgList {
    public List<SignAlg> algList;
}
