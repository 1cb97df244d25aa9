package com.mivavel.pdj.photodj.widgets.pickphotoview.model

/** Photo paths by folder name, the all-photos group included. */
class GroupImage(val mGroupMap: Map<String, List<String>>)

/** Folder names in the order the folder list shows them. */
class DirImage(val dirName: List<String>)
