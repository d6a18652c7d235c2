/* Stand-in of the platform's API, not its code: a field of a form's data. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
