// Stand-in for the platform API, written from this project's callers: the base class of the product's bill-parameter
// constants; the code reaches no member of it.
package kd.bos.ext.fi.fa.business.constants;

public class FaBillParam {
}
