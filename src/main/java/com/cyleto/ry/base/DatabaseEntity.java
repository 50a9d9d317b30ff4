/*
 * LitePal model holding a name and eight integer values, saved and queried through the DataSupport
 * base class. The no-argument constructor lets instances be built empty, and the other constructor
 * fills every field except ID. getSeeks copies the eight values into an array in order from seek1
 * to seek8.
 */
package com.cyleto.ry.base;

import org.litepal.crud.DataSupport;

public class DatabaseEntity  extends DataSupport {

    /**
     * Has no setter in this class; it is read back only by getId and printed by toString.
     */
    private int ID;
    private String Name;
    private int seek1;
    private int seek2;
    private int seek3;
    private int seek4;
    private int seek5;
    private int seek6;
    private int seek7;
    private int seek8;
    public DatabaseEntity(){}
    /**
     * ID keeps its default of 0 here.
     */
    public DatabaseEntity(String name, int seek1, int seek2, int seek3, int seek4, int seek5, int seek6, int seek7, int seek8) {
        this.Name = name;
        this.seek1 = seek1;
        this.seek2 = seek2;
        this.seek3 = seek3;
        this.seek4 = seek4;
        this.seek5 = seek5;
        this.seek6 = seek6;
        this.seek7 = seek7;
        this.seek8 = seek8;
    }

    @Override
    public String toString() {
        return "DatabaseEntity{" +
                "ID=" + ID +
                ", Name='" + Name + '\'' +
                ", seek1=" + seek1 +
                ", seek2=" + seek2 +
                ", seek3=" + seek3 +
                ", seek4=" + seek4 +
                ", seek5=" + seek5 +
                ", seek6=" + seek6 +
                ", seek7=" + seek7 +
                ", seek8=" + seek8 +
                '}';
    }

    public int getId() {
        return ID;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public int getSeek1(){
        return seek1;
    }
    public int getSeek2(){
        return seek2;
    }
    public int getSeek3(){
        return seek3;
    }
    public int getSeek4(){
        return seek4;
    }
    public int getSeek5(){
        return seek5;
    }
    public int getSeek6(){
        return seek6;
    }
    public int getSeek7(){
        return seek7;
    }
    public int getSeek8(){
        return seek8;
    }
    public void setSeek1(int seek1){
        this.seek1 = seek1;
    }
    public void setSeek2(int seek2){
        this.seek2 = seek2;
    }
    public void setSeek3(int seek3){
        this.seek3 = seek3;
    }
    public void setSeek4(int seek4){
        this.seek4 = seek4;
    }
    public void setSeek5(int seek5){
        this.seek5 = seek5;
    }
    public void setSeek6(int seek6){
        this.seek6 = seek6;
    }
    public void setSeek7(int seek7){
        this.seek7 = seek7;
    }
    public void setSeek8(int seek8){
        this.seek8 = seek8;
    }

    /**
     * Returns a new array on each call, so changing it does not change this entity. Index 0 holds
     * seek1 and index 7 holds seek8.
     */
    public int[] getSeeks(){
        return new int[]{seek1,seek2,seek3,seek4,seek5,seek6,seek7,seek8};
    }
}
