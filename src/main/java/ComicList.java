/*
 * Operations a comic list view offers: loading and adding comics, filters and sorting, and
 * starting, stopping or refreshing updates over its comics.
 */
import java.util.Vector;

interface ComicList {
	public int loadComics();
	public void addComic(Comic comic);
	public void addFilter(String filter);
	
	public void updateAll();
	public void stopAll();
	public void refresh();
	public void update();
	public void setFilter(String filter, boolean value);
	public String getFilters();
	public String getSort();

	Vector<Comic> getData();
}
