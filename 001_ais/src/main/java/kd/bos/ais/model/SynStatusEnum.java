/*
 * Three states, each tied to a string number: DONE "1", ING "0", DISABLE "2"; the declaration
 * order differs from the number order.
 */
package kd.bos.ais.model;

public enum SynStatusEnum {
    DONE("1"),
    ING("0"),
    DISABLE("2");

    private final String number;

    SynStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
