/*
 * Plain record of a user's id and name, with no behaviour.
 */
package quiz;

public class User {
    public int id;
    public String name;
}
