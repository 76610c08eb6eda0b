/*
 * Model that groups meshes by their name, keeping every mesh added under the same name in
 * insertion order.
 */
package com.midaza.gl.render.model;

import java.util.ArrayList;
import java.util.HashMap;

public class GroupedModel extends Model {

    //按组存放Mesh对象
    private HashMap<String, ArrayList<Mesh>> meshesByName;

    public GroupedModel() {
        meshesByName = new HashMap<String, ArrayList<Mesh>>();
    }

    public HashMap<String, ArrayList<Mesh>> getMeshesByName() {
        return meshesByName;
    }

    @Override
    public void addMesh(Mesh mesh) {
        //每个组的Mesh加入到一个数组
        ArrayList<Mesh> mlist = meshesByName.get(mesh.getName());
        // A name seen for the first time gets a new list; a null name is kept under the null key,
        // which HashMap allows.
        if (mlist == null) {
            mlist = new ArrayList<Mesh>();
            meshesByName.put(mesh.getName(), mlist);
        }
        mlist.add(mesh);
    }
}
