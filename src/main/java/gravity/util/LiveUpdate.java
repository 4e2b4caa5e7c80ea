package gravity.util;

import gravity.xml.XMLObserverAdapter;

public class LiveUpdate extends XMLObserverAdapter
{

    //------------------------------------------------------------------

    public LiveUpdate(String inputPath){
        super();
    }

    public static void main(String[] paths) throws Exception{
    }
}
