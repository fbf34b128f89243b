/*
 * Output holder for a list of digest algorithms, filled by the callee.
 */
package cn.telvotec.defines;

import java.util.List;

public class HashAlgList {
    public List<HashAlg> algList;
}
